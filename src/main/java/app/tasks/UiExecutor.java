package app.tasks;

import app.errors.HandlerTimeoutException;

/**
 * Interface meant to expose methods of UI thread execution.
 */
public interface UiExecutor {


    /**
     * Stops the ui executor engine from running actions.
     */
    void stop();

    /**
     * Starts the UI execution engine.
     */
    void start();

    /**
     * Runnable can be executed on the UI thread.
     * If current thread is UIthread, will execute on current thread.
     */
    void runOnUiThread(UiAction action);

    /**
     * Runnable can be executed on the UI thread.
     * If current thread is UIthread, will execute on current thread.
     * this method will block the calling thread until execution or timeout.
     */
    void runOnUiThreadAndWait(UiAction action, long timeout) throws HandlerTimeoutException;

    /**
     * An action reports completion by calling the callback's onComplete. A waiting thread is
     * released only then.
     */
    interface UiAction {

        /**
         * The callback is null when the action runs directly on the UI thread, so implementations
         * must check it.
         */
        void execute(UiActionCallback callback);

        /**
         * Called on the waiting thread when the timed wait ends before the action signals
         * completion.
         */
        void onTimeout();
    }

    /**
     * Interface for checking if the thread is the UI thread.
     */
    interface ThreadChecker {

        /**
         * Gets a value indicating whether the current running thread is the UI thread or not.
         * @return true if running on the UI thread; false otherwise.
         */
        boolean isOnUiThread();
    }

    /**
     * Interface to represent a callback for an ui action.
     */
   public interface UiActionCallback {

        void onComplete();

    }
}
