package app.tasks;

import app.errors.HandlerTimeoutException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A synchronization aid that allows one or more threads to wait until a set of operations being
 * performed in other threads completes. Similar to {@link CountDownLatch} with the ability
 * to abort waiting threads.
 */
public class AbortableLatch extends CountDownLatch {

    /**
     * Never reset once set. Volatile, so a waiter released by abort() sees true after its wait
     * returns.
     */
    public volatile boolean aborted;

    /**
     * Latch constructor.
     * @param tasks number of tasks to wait for.
     */
    public AbortableLatch(int tasks) {
        super(tasks);
        aborted = false;
    }

    /**
     * Notify all current waiting threads of latch abortion - will "release latch from waiting".
     */
    public void abort(){
        // A latch that has already reached zero is left alone, so normal completion is never
        // turned into an abort.
        if (getCount() == 0) {
            return;
        }
        // Must be set before the count is drained, because waiters check it right after being
        // released.
        aborted = true;
        // Drains whatever count remains. For example, a count of 3 takes three countDown calls,
        // which releases every waiter.
        while (getCount() > 0) {
            countDown();
        }
    }

    @Override
    public void await() throws InterruptedException {
        // Waiters released by abort() throw instead of returning normally.
        super.await();
        if (aborted) {
            throw new HandlerTimeoutException();
        }
    }

    @Override
    public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        // An abort throws even when the wait was timed. A plain timeout still returns false.
        boolean result = super.await(timeout, unit);
        if (aborted) {
            throw new HandlerTimeoutException();
        }
        return result;
    }
}
