package app.tasks;

/**
 * Exception thrown when a runnable fails execution on the ui / main thread / handler.
 */
public class UiActionFailedException extends RuntimeException {
}
