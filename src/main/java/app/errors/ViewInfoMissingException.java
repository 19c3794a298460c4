package app.errors;

/**
 * An event reached a processor without the view info it needs.
 */
public class ViewInfoMissingException extends ProcessingException {

    public ViewInfoMissingException(String message) {
        super(message);
    }
}
