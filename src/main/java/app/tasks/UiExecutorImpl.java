package app.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import agent.core.MemoryPressureHandler;
import app.errors.HandlerTimeoutException;
import logging.Logger;
import logging.LoggerFactory;

/**
 * Class used for execution of actions on the main thread.
 */
public class UiExecutorImpl implements UiExecutor {

    /** Generic Class logger. */
    final public static Logger LOG = LoggerFactory.getLogger(UiExecutorImpl.class);

    /** Android application main thread handler. */
    public final Handler handler;

    /** Switch for the current state of this executor. */
    public volatile boolean stopped;

    /** Default lock used for synchronization between delegator thread and UI thread. */
    public final Object lock = new Object();

    /** Current running UI action that is pending execution. */
    public UIActionRunner runner;

    /** thread checker. */
    public final ThreadChecker checker;

    /** Memory pressure reporter to handle ui execution OOM's. */
    public final MemoryPressureHandler errorHandler;

    /**
     * Replaced for every posted action. stop() aborts whichever latch is current.
     */
    public volatile AbortableLatch currentLatch;

    /** Factory to produce latche instances to be used for synchronization. */
    public final LatchFactory latchFactory;

    public UiExecutorImpl(ThreadChecker checker, MemoryPressureHandler pressureHandler, Handler handler,
                   LatchFactory latchFactory) {
        this.runner = new UIActionRunner();
        this.checker = checker;
        this.errorHandler = pressureHandler;
        this.handler = handler;
        this.latchFactory = latchFactory;

    }

    /**
     * Default constructor. instantiates UI executor on main thread looper.
     */
    public UiExecutorImpl(MemoryPressureHandler errorHandler) {
        // Bound to the main looper, so posted actions run on the main thread.
        this(new MainThreadChecker(), errorHandler, new Handler(Looper.getMainLooper()),
                new LatchFactory());
    }

    @Override
    public void stop(){
        // Read once so the latch that is aborted is the same one that was checked.
        AbortableLatch latch = currentLatch;
        if (latch != null){
            // A blocked waiter then throws HandlerTimeoutException instead of waiting out its
            // timeout.
            latch.abort();
        }

        // Later calls from other threads throw. Calls made on the UI thread still run inline.
        stopped = true;
    }

    @Override
    public void start(){
        stopped = false;
    }


    @Override
    public void runOnUiThread(UiAction action) {
        try {
            // Nothing waits here, so -1 is never used. A stopped executor is only logged.
            this.execute(action, false, -1L);
        } catch (HandlerTimeoutException e) {
            LOG.logException('e', "UI execution aborted", e);
        }
    }

    @Override
    public void runOnUiThreadAndWait(UiAction action, long timeout)
            throws HandlerTimeoutException {
        this.execute(action, true, timeout);
    }

    public static Logger getLogger(){
        return LOG;
    }

    public final void execute(UiAction action, boolean waitForCompletion, long timeout)
            throws HandlerTimeoutException {

        // Runs inline on the UI thread. Posting there and waiting would block the very thread that
        // must run the action.
        if (checker.isOnUiThread()) {
            LOG.log('d', "Already running on UIThread");
            //immediate execution call -> hence callback is null
            action.execute(null);
            return;
        }

        // One latch is shared, so callers are serialised. A waiting caller holds the lock until its
        // action completes or times out.
        synchronized (lock) {
            if (stopped) {
                throw new HandlerTimeoutException();
            }

            // Created before the runner, so the runner counts down this latch.
            currentLatch = latchFactory.create(1);
            // A runner of its own for each post, so a post not yet run keeps its action and its
            // failure flag.
            runner = new UIActionRunner();
            runner.setAction(action);
            // Set before posting. The runner counts down only when a caller is waiting.
            runner.waiting = waitForCompletion;

            handler.post(runner);

            if (!waitForCompletion) {
                return;
            }

            String currentThread = Thread.currentThread().getName();

            try {
                getLogger().log('d',
                        "Thread %s is about to wait for UIThread execution completion " +
                                "using lock %d", currentThread, currentLatch.hashCode());
                // False means the action did not signal in time. onTimeout then runs on this
                // thread, and the action may still run later.
                if (!currentLatch.await(timeout, TimeUnit.MILLISECONDS)) {
                    action.onTimeout();
                }

                getLogger().log('d', "Thread %s after ui thread execution action",
                        currentThread);

            } catch (HandlerTimeoutException e) {
                // throw the abort exception to be handle by implementing classes.
                getLogger().logException('e', "Thread %s aborted by sdk.", e, currentThread);
                throw e;
            } catch (InterruptedException e) {
                getLogger().logException('e', "Thread %s timeout when waiting for ui execution", e,
                        currentThread);
                // An interrupt is treated as a failure and reported below as
                // UiActionFailedException.
                runner.failed.set(true);
            }

            // getAndSet clears the flag, so each failure is reported once.
            if (runner.failed.getAndSet(false)) {
                getLogger().log('e', "Failed executing action %s on ui thread.", action);
                throw new UiActionFailedException();
            }
        }
    }

    /**
     * One instance per posted action.
     */
    public class UIActionRunner implements Runnable, UiActionCallback{

        public UiAction action;
        /**
         * The latch current when the runner is made, its caller's, so a late run releases no other
         * caller.
         */
        public final AbortableLatch latch = currentLatch;
        volatile public boolean waiting;
        public AtomicBoolean failed = new AtomicBoolean(false);

        @Override
        public void run(){
            getLogger().log('d', "On UI thread about to execute action");

            try {
                // On success the action must call onComplete itself. If it never does, the waiter
                // stays blocked until the timeout.
                action.execute(this);
                // on success the action itself notifies this callback
                return;
            } catch (Exception e) {
                getLogger().logException('e', "Exception while performing action on ui thread", e);
                this.failed.set(true);
            } catch (OutOfMemoryError e) {
                // An OutOfMemoryError does not set failed, so the waiter returns normally.
                errorHandler.onOutOfMemory(e);
            }

            // Releases the waiter after a failure instead of letting it wait out the timeout.
            this.onComplete();
        }

        @Override
        public void onComplete() {
            // A caller that did not wait has nothing to release.
            if (waiting) {
                latch.countDown();
            }

            this.action = null;
        }

        public void setAction(UiAction action) {
            // Rejects null before it replaces the current action.
            if (action == null) {
                throw new IllegalArgumentException("UIAction must not be null!");
            }

            this.action = action;
        }
    }

    static public AbortableLatch getCurrentLatch(UiExecutorImpl executor){
        return executor.currentLatch;
    }

    /**
     * Default synchronous action for ui execution.
     */
    static abstract public class SyncUiAction implements UiExecutor.UiAction {

        @Override
        public void execute(UiActionCallback callback) {
            // Signals only when perform returns. When it throws, the exception reaches the runner,
            // which sets failed and then releases the waiter.
            this.perform();
            if (callback != null) {
                callback.onComplete();
            }
        }

        @Override
        public void onTimeout() {
            //noop
        }

        /**
         * Runs on the UI thread, or inline when the caller is already on it.
         */
        public abstract void perform();
    }

}
