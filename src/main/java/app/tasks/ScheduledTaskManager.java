package app.tasks;

import app.errors.TaskException;
import logging.Logger;
import logging.LoggerFactory;
import app.monitor.ManagedComponent;
import app.monitor.ObjectLifecycleListener;
import app.overlay.PluginRegistry;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class responsible for scheduling known tasks.
 */
public class ScheduledTaskManager implements TaskScheduler, ManagedComponent, ObjectLifecycleListener,
        Closeable {

    /** Maximum pool size for the timer. can create 3 threads in total and service them*/
    private static final int MAX_POOL_SIZE = 3;

    /** Default instance logger. */
    public static final Logger LOG = LoggerFactory.getLogger(ScheduledTaskManager.class);

    /** Executor instance. */
    public final ScheduledExecutorService executor;


    public ScheduledTaskManager(ScheduledThreadPoolExecutor executor){
        // Changes the executor passed in by the caller, not a copy.
        executor.setMaximumPoolSize(MAX_POOL_SIZE);
        this.executor = executor;
        // Each type maps to one future. Scheduling a new task of a type replaces the stored entry.
        // Synchronized, as runAfterTask's waits remove entries from their own threads.
        tasks = Collections.synchronizedMap(new EnumMap<>(TaskType.class));
        groupTasks = new EnumMap<>(TaskGroup.class);
        repeatingTasks = new EnumMap<>(TaskType.class);
    }

    /** Task map running tasks. */
    public final Map<TaskType, ScheduledFuture<?>> tasks;

    /** Task groups, to limit size of tasks. */
    public final Map<TaskGroup, List<ScheduledFuture<?>>> groupTasks;

    /** Repeating tasks by type. */
    public final Map<TaskType, RepeatingTask> repeatingTasks;
    public ScheduledTaskManager(){
        // The default pool has three core threads, named by NamedThreadFactory.
        this(new java.util.concurrent.ScheduledThreadPoolExecutor(MAX_POOL_SIZE, new NamedThreadFactory()));
    }


    /**
     * Named thread factory.
     */
    public static class NamedThreadFactory implements ThreadFactory {

        /**
         * Starts at 1, so the first thread a factory creates is numbered 1.
         */
        public final AtomicInteger threadCounter = new AtomicInteger(1);
        public final ThreadGroup group;
        public final String namePrefix;

        public NamedThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            // Uses the security manager's thread group when one is installed, otherwise the
            // creating thread's group.
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            // The counter here is new on each call, so the pool number in the prefix is always 1.
            namePrefix = "Acme Thread : pool-" + new AtomicInteger(1).getAndIncrement() + "-thread-";
        }

        @Override
        public Thread newThread(Runnable runnable) {
            // Locale.US keeps the digits ASCII on every device. Thread 2 gets the prefix, then "2
            // Runnable ID : -", the runnable's toString, and "-".
            String threadName = String.format(Locale.US, "%s%d Runnable ID : -%s-",
                    namePrefix, threadCounter.getAndIncrement(),
                    runnable != null ? runnable.toString() : "NULL");
            Thread newThread = new Thread(group, runnable, threadName, 0);
            // New threads inherit daemon status and priority from the creator. Both are reset, so
            // pool threads are non-daemon and run at normal priority.
            if (newThread.isDaemon()) {
                newThread.setDaemon(false);
            }
            if (newThread.getPriority() != Thread.NORM_PRIORITY) {
                newThread.setPriority(Thread.NORM_PRIORITY);
            }
            getLogger().log('i', "Constructing thread %s", threadName);
            return newThread;
        }
    }

    @Override
    public void scheduleOnce(final Runnable runnable, TaskType type, boolean cancelExisting,
                             long delay, boolean waitFor, TimeUnit unit, long timeoutInSeconds)
            throws TaskException {
        // One-shot scheduling never forces past an unfinished task of the same type.
        this.scheduleWithOptions(runnable, type, cancelExisting, false, delay, waitFor, unit,
                timeoutInSeconds);
    }

    @Override
    public void scheduleAfter(final Runnable job, TaskType type, boolean cancelExisting, long delay)
            throws TaskException {
        // Passes -1 as the timeout, but it is unused because waitFor is false.
        scheduleOnce(job, type, cancelExisting,  delay,
                false, TimeUnit.MILLISECONDS, -1L);
    }

    @Override
    public void scheduleRepeating(Runnable task, TaskType type, long delay, long repeat)
            throws TaskException {
        // Does not cancel an existing repeating task. One that is still active makes this throw.
        this.scheduleRepeatingTask(task, type, delay, repeat, false);
    }

    @Override
    public void runAfterTask(final Runnable job, final TaskType type) {
        // The wait happens on a thread of its own, neither the caller's nor a pool thread, so
        // waiting wrappers never hold the pool threads the awaited tasks need.
        new Thread(() -> {

            // Looked up when the wrapper runs, not at call time, so a task scheduled in between is
            // the one waited on.
            ScheduledFuture<?> future = tasks.get(type);

            if (future != null && !future.isDone()) {
                // awaitFuture also removes this future's entry from tasks afterwards.
                awaitFuture(type, future, -1L);
            }

            job.run();
        }).start();
    }

    @Override
    public void awaitTasks(long timeoutInSeconds, TaskType... taskTypes) {
        try {
            // Types are waited on one after another, and the timeout applies to each one. Three
            // types can take up to three times the timeout. The first failure stops the remaining
            // waits and is only logged.
            for (TaskType type : taskTypes) {
                ScheduledFuture<?> future = tasks.get(type);

                if (future != null) {
                    if (timeoutInSeconds != -1L){
                        future.get(timeoutInSeconds, TimeUnit.SECONDS);
                    }else{
                        future.get();
                    }
                }
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            LOG.logException('e', "Exception when waiting for task to complete",e);
        }
    }

    @Override
    public void cancelTask(TaskType type) {
        ScheduledFuture<?> previousTask = tasks.get(type);
        if (previousTask != null) {
            if (!previousTask.isDone()) {
                LOG.log('d', "Removing running task %s", type);
                // cancel(false) only stops pending execution. A run already in progress completes.
                previousTask.cancel(false);
            }
            // The entry is removed even when the task was already done.
            tasks.remove(type);
        }

        // The repeating task of the same type is cancelled and forgotten, so it can no longer be
        // resumed.
        RepeatingTask repeatingTask = repeatingTasks.get(type);
        if (repeatingTask != null) {
            LOG.log('d', "Removing repeatable task %s", type);
            repeatingTask.cancel();
            repeatingTasks.remove(type);
        }
    }

    @Override
    public void onForeground(Object source) {
        for (TaskType taskType : TaskType.values()){

            // Only foreground types are resumed, which are the ones suspended by onBackground.
            if (!taskType.runsInBackground && repeatingTasks.containsKey(taskType)){
                LOG.log('d', "resuming task %s", taskType);
                try{
                    resumeRepeating(taskType);
                }catch (Exception e){
                    LOG.log('e',"Could not resume task %s after application entered foreground",
                            taskType);
                }
            }
        }
    }

    @Override
    public void onBackground(Object source) {
        LOG.log('i', "On application enter foreground, suspending needed tasks");

        for (TaskType taskType : repeatingTasks.keySet()){
            // Suspended tasks stay in repeatingTasks so that onForeground can find and resume them.
            if (!taskType.runsInBackground){
                LOG.log('d', "Suspending task %s",taskType);
                suspendRepeating(taskType);
            }
        }
    }

    @Override
    public void start() {
        LOG.log('i', "On worked completed. stopping all tasks");
        // Cancels every type, critical ones included, and all group tasks.
        stopTasks(true);
    }

    @Override
    public void stop() {
        LOG.log('i', "On agent stopped. stopping all tasks which are not sdk critical");
        // Service, LoadConfig and LooperTimer keep running.
        stopTasks(false);
    }

    @Override
    public void setSettings(PluginRegistry settings) {
        //not used
    }

    @Override
    public void close() {
        // The executor is not restarted afterwards, and no new tasks are accepted.
        executor.shutdown();
    }

    public static Logger getLogger(){
        return LOG;
    }

    @Override
    public void scheduleWithOptions(Runnable runnable, TaskType type, boolean cancelExisting,
                                    boolean force, long delay, boolean waitFor, TimeUnit unit,
                                    long timeoutInSeconds)
            throws TaskException {
        // Cancelling first removes the entry, so ensureNotRunning then lets the new task through.
        if (cancelExisting) {
            cancelTask(type);
        }

        ensureNotRunning(type, force);

        // Any previous future stored for this type is replaced.
        final ScheduledFuture<?> future = executor.schedule(runnable, delay, unit);
        tasks.put(type, future);

        if (waitFor) {
            // Blocks the caller. Afterwards the entry is removed, so a task that was waited on is
            // no longer tracked.
            awaitFuture(type, future, timeoutInSeconds);
        }
    }

    /**
     * Waits for tasks to complete.
     * @param type type to wait for.
     * @param future result vessel.
     * @param timeoutSeconds timeout period in seconds, or -1 to wait without a timeout.
     */
    public final void awaitFuture(TaskType type, Future<?> future, long timeoutSeconds) {
        try {
            // Only -1 means no timeout. A value of 0 or any other negative value goes to the timed
            // get, which fails at once if the task is unfinished.
            if (timeoutSeconds != -1L) {
                future.get(timeoutSeconds, TimeUnit.SECONDS);
            }else{
                future.get();
            }
        } catch (TimeoutException | InterruptedException | ExecutionException e) {
            // Failures and timeouts are logged, not rethrown. A task that timed out keeps running.
            LOG.logException('s', "Wait for task %s to complete failed due to exception", e, type.name());
        } finally {
            // Removes the entry even after a timeout, so a task that is still running no longer
            // blocks ensureNotRunning. Only this future's entry goes; a newer one of the type stays.
            tasks.remove(type, future);
        }
    }

    /**
     * Ensures the system is not currently running a task of the same type.
     * @param type the task type.
     * @param force override checks.
     * @throws TaskException if a task of similar type is currently running.
     */
    public final void ensureNotRunning(TaskType type, boolean force) throws TaskException{
        ScheduledFuture<?> existingTask = tasks.get(type);
        if (existingTask == null){
            //no pre-existing / scheduled tasks
            return;
        }

        // A done entry is dropped. With force, an unfinished entry is forgotten but not cancelled,
        // so both tasks may run at once.
        if (existingTask.isDone() || force) {

            tasks.remove(type);
        }else{
            throw new TaskException(type);
        }
    }

    @Override
    public <V> Future<V> submit(final Callable<V> job, TaskType type) throws TaskException {
        // There is no cancel option here, so an unfinished task of the same type always throws.
        ensureNotRunning(type, false);

        final ScheduledFuture<V> future = executor.schedule(job, 0L, TimeUnit.MILLISECONDS);
        tasks.put(type, future);

        return future;
    }

    /**
     * Stops all tasks currently running.
     */
    public void stopTasks(boolean sdkOperable){
        for (final TaskType taskType : TaskType.values()){
            // With sdkOperable true, every type is cancelled. Group tasks are cancelled in both
            // cases.
            if (taskType.critical && !sdkOperable){
                LOG.log('d', "ignoring task %s as it's critical to the sdk operation",
                        taskType);
            }else{
                cancelTask(taskType);
            }
        }

        cancelGroupTasks();
    }

    /**
     * Cancels all group tasks currently scheduled to run.
     */
    public final synchronized void cancelGroupTasks(){
        // Synchronized like scheduleBounded, so no future is added to a list while that list is
        // being cancelled.
        for (TaskGroup group : TaskGroup.values()){
            List<ScheduledFuture<?>> futures = groupTasks.get(group);
            if (futures != null) {
                LOG.log('d', "Removing bounded tasks %s", group);
                for (ScheduledFuture<?> future : futures) {
                    future.cancel(false);
                }
                groupTasks.remove(group);
            }
        }
    }

    /**
     * Ensures all repeating task of the given type have stopped.
     * @param type the type for which to ensure repeat.
     * @throws TaskException thrown in case a task of the similar type is currently (and repeatedly)
     *                           in process (since it's not {@link Future#isDone()}).
     */
    public final void ensureRepeatingStopped(TaskType type) throws TaskException {
        RepeatingTask existingTask = repeatingTasks.get(type);
        if (existingTask == null){
            return;
        }

        ScheduledFuture<?> future = existingTask.getFuture();

        // A cancelled future counts as done, so a suspended task is dropped here instead of
        // throwing.
        if (future.isDone()) {
            repeatingTasks.remove(type);
        } else {
            throw new TaskException(type);
        }
    }

    /**
     * Resumes a suspended (canceled) repeatable task.
     * @param type the type of task to resume.
     * @throws TaskException thrown in case there's a similar repeatable in process exception.
     */
    public final void resumeRepeating(TaskType type) throws TaskException {
        // Removed before rescheduling so ensureRepeatingStopped does not find it. A missing entry
        // throws NullPointerException, which onForeground catches.
        RepeatingTask task = repeatingTasks.remove(type);
        if (task == null){
            LOG.log('e', "No wrapper object with token %s", type);
            throw new NullPointerException("No wrapper object for key " + type);
        }

        // Restarts with the original initial delay and period, not with the time that was left.
        scheduleRepeating(task.getRunnable(), type, task.getInitialDelay(), task.getPeriod());
    }

    @Override
    public synchronized void scheduleBounded(Runnable job, TaskGroup taskGroup, long delay,
                                             TimeUnit unit) throws TaskException {
        List<ScheduledFuture<?>> scheduledFutures = groupTasks.get(taskGroup);

        if (scheduledFutures == null){
            scheduledFutures = new ArrayList<>(taskGroup.capacity);
        }

        // Finished and cancelled futures are pruned before counting, so capacity limits only
        // unfinished ones.
        Iterator<ScheduledFuture<?>> iterator = scheduledFutures.iterator();
        while (iterator.hasNext()){
            ScheduledFuture<?> existingTask = iterator.next();

            if (existingTask.isDone()){
                iterator.remove();
            }
        }

        // The group is full at exactly capacity, for example 20 unfinished Payload futures.
        // Because the method is synchronized, the size never passes capacity.
        if (scheduledFutures.size() == taskGroup.capacity){
            throw new TaskException(taskGroup);
        }

        final ScheduledFuture<?> future = executor.schedule(job, delay, unit);

        scheduledFutures.add(future);
        // Needed when the list was created above, and harmless otherwise.
        groupTasks.put(taskGroup, scheduledFutures);
    }

    /**
     * Suspends a currently running (repeating) task.
     * @param type the type of task to suspend.
     */
    public final void suspendRepeating(TaskType type) {
        // Unlike cancelTask, this keeps the entry, so resumeRepeating can reschedule it. Unknown
        // types are ignored.
        RepeatingTask task = repeatingTasks.get(type);
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Default implementation of a repeatable task.
     */
    public static class RepeatingTask {

        /** Runnable to be executed. */
        public final Runnable runnable;

        /** Initial delay in milliseconds. */
        public final long initialDelay;

        /** Repeating period in milliseconds. */
        public final long period;

        /** Future for the repeating task. */
        public final ScheduledFuture<?> future;

        /** Is task canceled. */
        public boolean cancelled = false;

        /**
         * Constructor for mapping a repeating task needed variables.
         * @param runnable the runnable to execute.
         * @param future future representing the runnable.
         * @param initialDelay the initial delay in milliseconds.
         * @param period the repeating interval in milliseconds.
         */
        public RepeatingTask(Runnable runnable, ScheduledFuture<?> future, long initialDelay,
                              long period) {
            // The original arguments are kept so that a resumed task repeats with the same delay
            // and period.
            this.runnable = runnable;
            this.initialDelay = initialDelay;
            this.period = period;
            this.future = future;
        }

        /**
         * Cancel the repeating task. By calling this method the task is suspended until resumed.
         */
        public void cancel(){
            // A run already in progress completes, and later runs are cancelled.
            future.cancel(false);
            cancelled = true;
        }

        /**
         * getter for the initial required delay.
         * @return initial required delay.
         */
        public long getInitialDelay() {
            return initialDelay;
        }

        /**
         * getter to retrieve the required period to schedule the repeating task at.
         * @return task required repeating interval.
         */
        public long getPeriod() {
            return period;
        }

        /**
         * getter to retrieve the mapped runnable.
         * @return mapped runnable.
         */
        public Runnable getRunnable() {
            return runnable;
        }

        /**
         * getter for the future representing the scheduled task.
         * @return the corresponding task future.
         */
        public ScheduledFuture<?> getFuture() {
            return future;
        }
    }

    /**
     * Schedules a repeating task.
     * @param runnable the task to be run.
     * @param type the type of task to run.
     * @param delay the initial delay.
     * @param repeat the repeating interval.
     * @param cancelExisting if true, will cancel a previous task of the same kind.
     * @throws TaskException in case a task of the specified type is currently running for this
     *                           agent.
     */
    public void scheduleRepeatingTask(Runnable runnable, TaskType type, long delay, long repeat,
                                      boolean cancelExisting) throws TaskException {

        if (cancelExisting) {
            RepeatingTask currentTask = repeatingTasks.remove(type);
            if (currentTask != null) {
                // Here cancel(true) interrupts a run in progress, unlike the other cancels in this
                // class.
                currentTask.future.cancel(true);
            }
        }

        // Without cancelExisting, a done entry (for example a suspended one) is dropped, and an
        // active entry throws.
        ensureRepeatingStopped(type);
        // Fixed delay means each run starts repeat ms after the previous one ends. With delay
        // 1000, repeat 5000 and a 2000 ms run, starts are at 1000, 8000 and 15000. A run that
        // throws stops all later runs.
        ScheduledFuture<?> future = executor.scheduleWithFixedDelay(runnable, delay, repeat,
                TimeUnit.MILLISECONDS);

        repeatingTasks.put(type, new RepeatingTask(runnable, future, delay, repeat));
    }
}
