package app.errors;

/**
 * A processor could not handle the event (e.g. no view was found under a touch).
 */
public class EventProcessingException extends ProcessingException {

    public EventProcessingException(String message) {
        super(message);
    }
}
