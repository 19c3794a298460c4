/*
 * Callback run on the dispatcher's background thread for each queued event.
 */
package app.input3;

public interface KeyEventListener {
    void handleKeyEvent(final ViewKeyEvent viewKeyEvent);
}
