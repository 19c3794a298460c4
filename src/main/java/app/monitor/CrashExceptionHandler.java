package app.monitor;

import java.lang.ref.WeakReference;
import java.util.Collection;

import app.events2.EventDispatcher;
import config.ConfigNode;
import config.ConfigSource;
import logging.Logger;
import logging.LoggerFactory;

/**
 * A wrapper to the calling Application {@code java.lang.Thread.UncaughtExceptionHandler}.
 * Whenever the calling application dies due to JVM uncaught exception the event
 * will be intercepted by the SDK and reported before the previous handler is called.
 */
public class CrashExceptionHandler implements Thread.UncaughtExceptionHandler, ConfigSource {

    /**
     * When true, sendCrashReport also attaches the stack traces of every other live thread.
     */
    public boolean collectAllThreads;

    public boolean reportingDisabled;

    public static final Logger LOG = LoggerFactory.getLogger(CrashExceptionHandler.class);

    public final CrashReportBuilder reporter;

    public Thread.UncaughtExceptionHandler previousHandler;


    /**
     * A wrapper to the calling {@code java.lang.Thread.UncaughtExceptionHandler}
     * which will dispatch the exception event first and then call the previous handler
     *
     * @param reporter reporter used to send the crash event
     */
    public CrashExceptionHandler(CrashReportBuilder reporter) {
        this.reporter = reporter;
        // collect only the running thread, set to true if needed to collect all heap threads
        collectAllThreads = false;
        // Reporting starts disabled, so attach() only installs this handler after applyConfig() has
        // read disableCrashReporting as false.
        reportingDisabled = true;

    }

    /**
     * Records the current default handler as previousHandler even when reporting is disabled, so
     * detach() can restore it.
     */
    public void attach() {
        Thread.UncaughtExceptionHandler applicationHandler =
                Thread.getDefaultUncaughtExceptionHandler();

        if (applicationHandler == null) {
            LOG.log('d', "DefaultUncaughtException is empty");
        } else {
            LOG.log('d', "Replacing current application UncaughtExceptionHandler %s " +
                    "with Examplesoft UncaughtExceptionHandler", applicationHandler);
            // If another instance is already installed, its own previous handler is taken over
            // instead, so the crash is reported once rather than twice.
            if (applicationHandler instanceof CrashExceptionHandler) {
                previousHandler = ((CrashExceptionHandler) applicationHandler).previousHandler;
            } else {
                previousHandler = applicationHandler;
            }
        }
        if (reportingDisabled) {
            LOG.log('d', "SDK Exception Reporting is disabled, Attaching Uncaught ExceptionHandler is aborted.");
        } else {
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public void detach() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        LOG.log('w', "replace the UncaughtExceptionHandler by the internal %s", previousHandler);
    }


    @Override
    public Collection<Integer> getConfigKeys() {
        return ConfigNode.EVENT_KEYS;
    }

    public static long lastCrashTime;
    public static WeakReference<Throwable> lastCrashReference;

    /**
     * When an uncaught exception is raised the SDK will use that Thread to do the processing part
     * and send the event. It will then pass the same context (i.e. the same thread) to the underlying
     * previous handler.
     */


    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {

        try {

            // The same Throwable instance seen again within 60 000 ms is treated as re-entry and
            // dropped. The weak reference keeps the last crash from being held in memory.
            Throwable lastCrash = lastCrashReference != null ? lastCrashReference.get() : null;
            boolean duplicateEvent = (lastCrash != null && lastCrash == throwable
                    && ((System.currentTimeMillis() - lastCrashTime)) < 60 * 1000L);

            if (duplicateEvent) {
                LOG.log('w', "we in recursive call");
                return;
            }

        } catch (Exception e) {
            LOG.logException('s', "error while checking recursive call", e);
            // If the check itself fails, neither reporting nor the previous handler runs.
            return;
        }


        try {
            reporter.sendCrashReport(EventDispatcher.EventType.Error, thread, throwable, collectAllThreads, true);
        } catch (Exception e) {
            LOG.logException('s', "Exception while processing uncaught excretion", e);
        } finally {
            // The crash is recorded before the previous handler is called, so a re-entrant call
            // with the same throwable is caught by the check above. The finally block hands the
            // crash on even if reporting failed.
            lastCrashTime = System.currentTimeMillis();
            lastCrashReference = new WeakReference<>(throwable);
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        }

    }

    @Override
    public void applyConfig(ConfigNode config) {
        ConfigNode crashSettings = config.getChild("crashRecording");
        collectAllThreads = crashSettings.getBoolean("collectAllThreads", false);
        reportingDisabled = config.getBoolean("disableCrashReporting", false);
    }

}
