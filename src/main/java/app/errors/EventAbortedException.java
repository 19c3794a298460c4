package app.errors;

/**
 * A processor discarded the event, so no later stage runs.
 */
public class EventAbortedException extends ProcessingException {

    public EventAbortedException(String message) {
        super(message);
    }
}
