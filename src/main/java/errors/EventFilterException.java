package errors;

/**
 * Thrown by a fragment event listener to filter an event; with discard set, later listeners are
 * not called (FragmentEventDispatcher).
 */
public class EventFilterException extends RuntimeException {

    public final boolean discard;

    public EventFilterException(String message, boolean discard) {
        super(message);
        this.discard = discard;
    }

    public boolean shouldDiscard() {
        return discard;
    }
}
