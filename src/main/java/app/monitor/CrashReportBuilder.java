package app.monitor;

import java.util.Map;

import app.events2.EventDispatcher;
import app.events2.EventData;
import logging.Logger;
import logging.LoggerFactory;

/**
 * Builds an event with meta properties for a reported exception and dispatches it
 * under the requested {@linkplain EventDispatcher.EventType event type}.
 */
public class CrashReportBuilder {

    public static final Logger LOG = LoggerFactory.getLogger(CrashReportBuilder.class);

    /**
     * Never started. It stands in for a null thread so "currentThread" is always set and the
     * removal below has a key.
     */
    public static final Thread UNKNOWN_THREAD = new Thread("Unknown thread");

    public final EventDispatcher dispatcher;

    public final long startTime;

    /**
     * @param dispatcher respective {@linkplain EventDispatcher events handler} to target
     */
    public CrashReportBuilder(EventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Sends an exception as an event of the given type.
     *
     * @param eventType       the requested {@code EventType} to send
     * @param thread          the thread that had the {@code throwable} to be thrown
     * @param throwable       actual cause
     * @param collectAllThreads condition on weather or not to get heap thread and attach them
     * @param isFatal         whether the crash is fatal
     */
    @SuppressWarnings("unchecked")
    public void sendCrashReport(EventDispatcher.EventType eventType, Thread thread,
                                Throwable throwable, boolean collectAllThreads, boolean isFatal) {
        // A null throwable dispatches nothing.
        if (throwable == null) {
            LOG.log('e', "Send null throwable");
            return;
        }

        try {
            LOG.logException('e', "Exception", throwable);
            EventData event = new EventData(String.valueOf(eventType));
            // Milliseconds since this builder was created. Built at 1000 and crashing at 4500
            // gives 3500.
            event.properties.put("crashDuration", System.currentTimeMillis() - startTime);
            event.properties.put("exception", throwable);
            if (thread == null) {
                thread = UNKNOWN_THREAD;
            }
            event.properties.put("currentThread", thread);
            event.properties.put("isFatalException", isFatal);

            if (collectAllThreads) {
                Map<Thread, StackTraceElement[]> threadStackTraces = Thread.getAllStackTraces();
                //get rid of the calling thread
                threadStackTraces.remove(thread);
                event.properties.put("runningThreads", threadStackTraces);
            }
            this.dispatcher.dispatch(eventType, event);
        } catch (Exception e) {
            LOG.logException('e', "Exception while processing uncaught excretion", e);
        }
    }
}
