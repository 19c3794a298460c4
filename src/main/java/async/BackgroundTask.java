/*
 * Runs a subclass's compute step at most once, moving a shared state from idle to running, then to
 * succeeded or failed, and calling the matching callback; cancel takes effect only while the task
 * is still idle.
 */
package async;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BackgroundTask<T> implements Runnable {
    // 0 = idle, 1 = running, 2 = cancelled, 3 = succeeded, 4 = failed
    protected final AtomicInteger state = new AtomicInteger(0);

    protected abstract void onFinish(T result);
    protected abstract T compute() throws IOException;
    protected abstract void onCancelled();
    protected abstract void onFailure(Exception e);
    protected abstract void onSuccess(T result);

    public void cancel() {
        if (state.compareAndSet(0, 2)) {
            onCancelled();
        }
    }

    @Override
    public final void run() {
        // A repeated run, or a run after cancel, exits here without computing.
        if (!state.compareAndSet(0, 1)) {
            return;
        }
        final T result;
        try {
            result = compute();
        } catch (Exception e) {
            state.set(4); // set failed
            onFailure(e);
            return;
        }
        state.set(3);
        // onFinish follows onSuccess even if onSuccess throws; a failure skips both.
        try {
            onSuccess(result);
        } finally {
            onFinish(result);
        }
    }
}
