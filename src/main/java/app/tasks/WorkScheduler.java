package app.tasks;

/**
 * Schedules background work that runs outside the SDK's own executors.
 */
public interface WorkScheduler {

    /** Enqueues one background work request. */
    void enqueue();
}
