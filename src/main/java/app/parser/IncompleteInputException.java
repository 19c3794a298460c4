package app.parser;

/**
 * The JSON bytes end before the document does (a truncated payload).
 */
public class IncompleteInputException extends Exception {

    public IncompleteInputException(String message) {
        super(message);
    }
}
