/*
 * Turns a configuration result into running services. A result that passes handleConfigResult,
 * with the stored configuration offered as the offline fallback, leads to initializeServices. That
 * method applies the device monitoring rules and dispatches the parsed configuration to listeners.
 * For a monitored session it also marks the app launch, attaches the crash handler and may record
 * location. Startup loads the cached configuration and resets the event counters.
 */
package app.monitor;

import android.content.Context;

import config.ConfigNode;
import config.FeatureFlags;
import config.SessionConfigManager;
import app.events.EventImpl;
import app.events2.EventDispatcher;
import logging.Logger;
import logging.LoggerFactory;
import app.overlay.PermissionChecker;
import app.overlay.PluginRegistry;
import app.report.ConfigFetcher;
import app.tasks.TaskScheduler;
import app.telemetry.DeviceInfo;
import app.telemetry2.LocationHelper;
import app.telemetry2.PreferenceStore;
import device.DeviceInfoCollector;

public class StandardAgent extends BaseAgent {

    public static final Logger LOG = LoggerFactory.getLogger(
                    StandardAgent.class);
    public final DeviceInfoCollector deviceInfoCollector;
    public final FeatureFlags featureFlags;
    public final CrashExceptionHandler crashHandler;
    public final PermissionChecker permissionChecker;
    public final EventDispatcher dataSender;

    public StandardAgent(SessionConfigManager configManager,
                         ConfigFetcher fetcher,
                         TaskScheduler executor,
                         EventDispatcher dataSender,
                         Context context,
                         PreferenceStore preferenceStore,
                         DeviceInfo deviceInfo,
                         DeviceInfoCollector deviceInfoCollector,
                         FeatureFlags featureFlags,
                         CrashExceptionHandler crashHandler,
                         PermissionChecker permissionChecker,
                         PluginRegistry services,
                         boolean offlineAllowed,
                         boolean fetchFromServer) {
        super(configManager, fetcher, context, preferenceStore,executor,deviceInfo,services,offlineAllowed,fetchFromServer);
        this.deviceInfoCollector = deviceInfoCollector;
         this.featureFlags = featureFlags;
         this.crashHandler = crashHandler;
         this.permissionChecker = permissionChecker;
         this.dataSender = dataSender;
     }

    @Override
    public void onError(Throwable e) {
        fetchInProgress.set(false);
        // A failure to start a fetch releases the guard and reaches every config listener.
        LOG.log('e',"Fetching configuration could not start error %s",e.getMessage());
        notifyError(e);
     }

    @Override
    public void onResult(boolean isConfigSuccess, String responseString) {
        try {
            fetchInProgress.set(false);
            LOG.log('d',"Received response %b from service app configuration",isConfigSuccess);
            // The stored configuration is the fallback used when the fetch failed offline and
            // offline use is allowed.
            if(handleConfigResult(isConfigSuccess, responseString, configStore.getString("soltefen_configuration")))
            initializeServices();
        } catch (Throwable e) {
            // Throwable is caught so that parse, load or service errors become listener
            // notifications instead of escaping the callback.
            LOG.log('e',"Exception %s after receiving on configuration call back from server",e.getMessage());
            notifyError(e);
        }
    }

    @Override
    public boolean startAgent() {
        try {
            loadCachedConfig();
            EventImpl.resetCounters();
         } catch (Exception e) {
            LOG.log('e',"Agent startup failed with exception %s",e.getMessage());
            notifyError(e);
            // Releasing the guard on failure lets a later start try again.
            fetchInProgress.set(false);
             return false;
         }
        return true;
     }

    public void initializeServices() {
        ConfigNode parsedConfig = configParser.getConfig();

        // The rules may set monitorSession to false in parsedConfig before dispatch, so listeners
        // see the final monitoring decision.
        final boolean notMonitored = applyMonitoringSettings(parsedConfig);
        // Dispatch comes before the early return, so listeners are told even when the session is
        // not monitored.
        dispatchConfigEvent(parsedConfig);
        if (notMonitored) {
            return;
        }
                // Launch marking, crash handling and location are set up only for monitored
                // sessions.
                deviceInfoCollector.markAppLaunched(configStore);
                crashHandler.attach();
                // Location is added only when the locationReporting feature flag is enabled.
                final boolean locationReportingEnabled = featureFlags.isEnabled(CaptureFeature.locationReporting);
                if (locationReportingEnabled) {
                    LocationHelper locationHelper = new LocationHelper();
                    locationHelper.addLocation(deviceInfo,context,permissionChecker);
                }

         }

}
