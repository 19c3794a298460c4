package agent.core;

import app.events2.EventData;
import app.events2.EventDispatcher;
import logging.Logger;
import logging.LoggerFactory;

public class MemoryPressureHandler {

    public final EventDispatcher reporter;

    public MemoryPressureHandler(EventDispatcher reporter) {
        this.reporter = reporter;
    }

    public static final Logger LOG = LoggerFactory.getLogger(MemoryPressureHandler.class);

    /**
     * Reports the out of memory error as a fatal crash and shuts the agent down.
     */
    public void onOutOfMemory(OutOfMemoryError e) {
        LOG.logException('e', "Out of memory error when handling last event", e);
        LOG.log('i', "Signaling out of memory");

        EventData eventData = new EventData("Crash");
        // the reported error keeps no stacktrace
        Throwable throwable = new WrappedOutOfMemoryError(e);
        eventData.properties.put("exception", throwable);
        eventData.properties.put("isFatalException", Boolean.TRUE);
        // The crash event is dispatched before the agent is stopped.
        reporter.dispatch(EventDispatcher.EventType.Error, eventData);
        shutdown();
    }

    public final void shutdown() {
        LOG.log('i', "Shutting down Agent due to memory running low");
        Agent.stop();
    }

    /**
     * Out of memory error carrying only the message of the original error, without a stacktrace.
     */
    public static class WrappedOutOfMemoryError extends OutOfMemoryError {
        /**
         * Keeps only the message of e. The original error is not attached as a cause.
         */
        public WrappedOutOfMemoryError(Throwable e) {
            super(e.getMessage());
        }

        @Override
        public Throwable fillInStackTrace() {
            // Returning this skips capturing the current stack, so no frames are recorded.
            return this;
        }

        @Override
        public StackTraceElement[] getStackTrace() {
            // Returns null rather than an empty array, so code reading this trace must handle
            // null.
            return null;
        }
    }
}
