package app.tasks;

import app.errors.TaskException;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Interface for classes acting as task schedulers.
 */
public interface TaskScheduler {

    /**
     * Schedules a one time to be performed only once, in a defined delay.
     * @param runnable the runnable to be scheduled.
     * @param type the type of task to schedule.
     * @param cancelExisting if true, will cancel any existing task of the same type.
     * @param delay time to wait before starting execution of the task, in the given unit.
     * @param waitFor if true, will wait for task completion, blocking the calling thread.
     * @throws TaskException in case the specified task type is already scheduled and running.
     */
    void scheduleOnce(Runnable runnable, TaskType type, boolean cancelExisting, long delay,
                                 boolean waitFor, TimeUnit unit, long timeoutInSeconds)
            throws TaskException;

    /**
     * Schedules a job to be run once, after the specified delay in milliseconds.
     * @param job the job to be scheduled.
     * @param type type of the job.
     * @param cancelExisting if true will cancel any existing task of the same type.
     * @param delay time in milliseconds, relative to now, when to start running this job.
     * @throws TaskException thrown is a task of a similar type is already running.
     */
    void scheduleAfter(Runnable job, TaskType type, boolean cancelExisting, long delay)
            throws TaskException;

    /**
     * Starts execution of a task immediately.
     * @param job the job to be started.
     * @param type the task type to be executed.
     * @return the future running the provided task.
     * @throws TaskException in case the specified task type is already scheduled and running.
     */
    <V> Future<V> submit(final Callable<V> job, TaskType type)
            throws TaskException;

    /**
     * Execute the provided job immediately after the task of the matching type is completed, waiting for its' future
     * before executing it.
     * @param job the job to be executed.
     * @param type the matching task type.
     */
    void runAfterTask(Runnable job, TaskType type);

    /**
     * Schedules a group of tasks.
     * @param taskGroup the group to schedule.
     * @param job a {@link Runnable} to be executed in thread pool.
     * @param unit the time unit.
     * @param delay the delay before task execution.
     * @throws TaskException if the group of tasks is already full - meaning there are already
     *                           a number of tasks scheduled, equal to the group's capacity.
     */
    void scheduleBounded(Runnable job, TaskGroup taskGroup, long delay, TimeUnit unit)
            throws TaskException;

    /**
     * Cancels the specified task currently running.
     * @param type task type to cancel.
     */
    void cancelTask(TaskType type);

    /**
     * Schedules a task to be run in a defined delay, repeating at the given interval.
     * @param task the task to be run.
     * @param type the type of task to be run.
     * @param delay the initial delay.
     * @param repeat the time to wait between each run.
     * @throws TaskException in case the specified task type is already scheduled and running.
     */
    void scheduleRepeating(Runnable task, TaskType type, long delay, long repeat)
            throws TaskException;

    /**
     * Schedules a one time task with options.
     * @param task the task to be run.
     * @param type the type of task to run.
     * @param cancelExisting if true, will cancel a previous task of a similar type.
     * @param overrideChecks if true, a still running task of a similar type does not prevent scheduling.
     * @param delay the delay before execution, in the given unit.
     * @param waitFor if true, will wait for task completion, blocking the calling thread.
     * @throws TaskException in case the specified task type is already scheduled and running.
     */
    void scheduleWithOptions(Runnable task, TaskType type, boolean cancelExisting,
                             boolean overrideChecks, long delay, boolean waitFor, TimeUnit unit,
                             long timeoutInSeconds)
            throws TaskException;

    /**
     * Waits for running tasks to complete. Waiting will be stopped after the defined delay.
     * @param timeOut timeout in seconds, or -1 to wait without a timeout.
     * @param taskTypes task types to be waited on.
     */
    void awaitTasks(long timeOut, TaskType... taskTypes);

    /**
     * Enumeration of known executing tasks.
     */
    enum TaskType {
        /** Service execution. */
        Service(true, true),
        /**
         * Single-argument types are never critical. Those constructed with false run in the
         * foreground only.
         */
        Event(false),
        Activity(false),
        StartScreen(false),
        Fragment(false),
        Popup(false),
        /**
         * Background type that is not critical, so stopTasks(false) cancels it.
         */
        Custom(true),
        /**
         * Foreground types like this have their repeating task suspended in onBackground and resumed
         * in onForeground.
         */
        ProfileCpu(false),
        ProfileMemory(false),
        /**
         * Runs in the background but is not critical, so it is cancelled when non-critical tasks
         * are stopped.
         */
        FlushEvents(true),
        /**
         * Critical types keep running when only non-critical tasks are stopped.
         */
        LoadConfig(true, true),

        /**
         * Critical background type. Together with Service and LoadConfig, it is the only type with
         * critical set to true.
         */
        LooperTimer(true, true);

        /** Is task running in background. */
        public boolean runsInBackground;
        /**
         * When true, the type survives stopTasks(false) and is cancelled only by stopTasks(true).
         */
        public boolean critical;

        /**
         * Constructor for a task type which is not critical.
         */
        TaskType(boolean runsInBack) {
            // Critical is always false for types built with this constructor.
            this.runsInBackground = runsInBack;
            this.critical = false;
        }

        /**
         * Used for types whose tasks must outlive a stop of non-critical work.
         */
        TaskType(boolean runsInBack, boolean criticalToFunctioning) {
            this.runsInBackground = runsInBack;
            this.critical = criticalToFunctioning;
        }

        /**
         * Returns an array of all known task types.
         * @return all task types.
         */
        public static TaskType[] all () {
            // Lists the same constants as values(), in declaration order. A new constant must be
            // added here too, or callers of all() will miss it.
            return new TaskType[] {
                    Service,
                    Event,
                    Activity,
                    StartScreen,
                    Fragment,
                    Popup,
                    Custom,
                    ProfileCpu,
                    ProfileMemory,
                    FlushEvents,
                    LoadConfig,
                    LooperTimer
            };
        }

    } // enum TaskType

    /**
     * Enumeration of tasks grouping. used to define the amount of tasks running as bounded.
     */
    enum TaskGroup {
        /** Payload group. */
        Payload(20);

        /** The group capacity. */
        public int capacity;

        /**
         * Default constructor.
         * @param capacity the capacity.
         */
        TaskGroup(int capacity) {
            // Upper bound on unfinished futures that one group may hold at once. Payload allows
            // 20.
            this.capacity = capacity;
        }
    }
}
