package app.errors;

import app.tasks.TaskScheduler;

/**
 * A task of the same type is still running, or a bounded task group is full (ScheduledTaskManager).
 */
public class TaskException extends SchedulingException {

    public TaskException(TaskScheduler.TaskType type) {
        super("Task of type " + type + " is already running");
    }

    public TaskException(TaskScheduler.TaskGroup group) {
        super("Task group " + group + " is full");
    }
}
