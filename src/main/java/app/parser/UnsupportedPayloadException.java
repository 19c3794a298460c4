package app.parser;

/**
 * The bytes are no JSON object or array (e.g. a plain string body).
 */
public class UnsupportedPayloadException extends Exception {

    public UnsupportedPayloadException(String message) {
        super(message);
    }
}
