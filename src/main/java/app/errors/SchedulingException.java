package app.errors;

/**
 * A task could not be scheduled.
 */
public class SchedulingException extends Exception {

    public SchedulingException(String message) {
        super(message);
    }
}
