package app.errors;

/**
 * A wait for a UI-thread action was aborted (AbortableLatch, UiExecutorImpl). It is an
 * InterruptedException, so CountDownLatch.await overrides may throw it.
 */
public class HandlerTimeoutException extends InterruptedException {

    public HandlerTimeoutException() {
        super("UI thread execution aborted");
    }
}
