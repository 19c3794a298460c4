package app.errors;

/**
 * Event fields could not be encoded (BatchEventProcessor.encryptEventFields).
 */
public class EventEncodingException extends RuntimeException {

    public EventEncodingException(Throwable cause) {
        super(cause);
    }
}
