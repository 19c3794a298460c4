/*
 * Wraps a FutureTask built either from a Runnable with a fixed result or from a Callable, and
 * forwards run, cancel, get and the status checks to it, so the object can be passed to code that
 * expects a RunnableFuture or ScheduledFuture. The wrapped work executes only when run is called,
 * and get blocks until it completes or is cancelled.
 */
package async;

import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class HandlerFuture<V> implements RunnableFuture<V>, ScheduledFuture<V> {

    private final Handler handler;
    private final FutureTask<V> task;

    // For Runnable objects
    public HandlerFuture(Handler handler, Runnable runnable, V result) {
        this.handler = handler;
        this.task = new FutureTask<>(runnable, result);
    }

    // For Callable objects
    public HandlerFuture(Handler handler, Callable<V> callable) {
        this.handler = handler;
        this.task = new FutureTask<>(callable);
    }

    /**
     * Delay ordering is not supported: anything that compares these futures or asks for their
     * delay gets UnsupportedOperationException, as getDelay below also throws.
     */
    @Override
    public int compareTo(Delayed o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean cancel(boolean interrupt) {
        return task.cancel(interrupt);
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        return task.get();
    }

    @Override
    public V get(long timeout, TimeUnit units)
            throws InterruptedException, ExecutionException, TimeoutException {
        return task.get(timeout, units);
    }

    @Override
    public long getDelay(TimeUnit units) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isCancelled() {
        return task.isCancelled();
    }

    @Override
    public boolean isDone() {
        return task.isDone();
    }

    @Override
    public void run() {
        task.run();
    }
}
