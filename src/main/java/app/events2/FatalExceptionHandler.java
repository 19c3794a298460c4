/*
 * Wraps an event callback so a fatal-exception event first holds the UI executor and waits on the
 * scheduler for Event, Activity and Popup tasks before the event is passed on.
 */
package app.events2;

import app.tasks.TaskScheduler;
import app.tasks.UiExecutor;

public class FatalExceptionHandler {

    public final UiExecutor engine;
    public final TaskScheduler crashLogger;

    public FatalExceptionHandler(UiExecutor engine, TaskScheduler crashLogger) {
        this.engine = engine;
        this.crashLogger = crashLogger;
    }

    /**
     * Events run through the wrapper only when the attribute equals Boolean.TRUE; all others go
     * straight to the callback. release sits in finally, so a failing wait does not leave the
     * executor held.
     */
    public EventDispatcher.EventCallback wrapWithFatalHandling(EventDispatcher.EventCallback callback) {
        return event -> {
            if (Boolean.TRUE.equals(event.getAttribute("isFatalException"))) {
                try {
                    this.engine.acquire();

                    crashLogger.awaitCompletion(1L,
                        TaskScheduler.TaskType.Event, TaskScheduler.TaskType.Activity,
                        TaskScheduler.TaskType.Popup);
                } finally {
                    this.engine.release();
                }
            }

            callback.onEvent(event);
        };
    }
}
