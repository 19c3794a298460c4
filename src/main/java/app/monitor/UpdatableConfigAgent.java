/*
 * Runs a one-off configuration refresh through the inherited fetch machinery and reports a
 * successful update to a callback forwarder. startAgent asks configFetcher for the configuration,
 * with this agent as the callback and an uploader built from plugin 26. onResult and onError clear
 * the inherited fetchInProgress flag before anything else. A successful result that
 * handleFetchResult accepts is forwarded as the parsed configuration map.
 */
package app.monitor;

import android.content.Context;

import app.telemetry.DeviceInfo;
import app.report.ConfigFetcher;
import app.report.Request;
import app.report.UploadUtils;
import config.SessionConfigManager;
import agent.core.CallbackForwarder;
import app.tasks.TaskScheduler;
import app.overlay.PluginRegistry;
import app.telemetry2.PreferenceStore;
import logging.Logger;
import logging.LoggerFactory;

public class UpdatableConfigAgent extends BaseAgent {

    public static final Logger LOGGER = 
            LoggerFactory.getLogger(UpdatableConfigAgent.class);

    /**
     * Receives the configuration map after each update that handleFetchResult accepts.
     */
    public final CallbackForwarder updateListener;

    public UpdatableConfigAgent(
            SessionConfigManager configManager,
            ConfigFetcher configFetcher,
            Context context,
            TaskScheduler taskScheduler,
            DeviceInfo deviceInfo,
            PluginRegistry services,
            final boolean offlineAllowed,
            final CallbackForwarder callback) {
        // A new PreferenceStore is built from the context for each agent, and true is passed as
        // the last constructor argument.
        super(configManager, configFetcher, context,
                new PreferenceStore(context), taskScheduler,
                deviceInfo, services, offlineAllowed, true);

        this.updateListener = callback;
    }

    @Override
    public boolean startAgent() {
        // Returns true once the fetch request is handed off; the result arrives later through
        // onResult or onError, with this agent as the callback.
        try {
            // initiate a refresh; plugin 26 provides the request data
            configFetcher.fetchConfig(this,
                    UploadUtils.createUploaderFromServices(
                        (Request.Data) services.getPlugin(26),
                            services
                    )
            );

            return true;
        } catch (Exception ex) {
            LOGGER.log('e', "Agent startup failed with exception %s",
                    ex.getMessage()
            );

            // stop configuration fetching for now
            fetchInProgress.set(false);
            return false;
        }
    }

    @Override
    public void onError(Throwable error) {
        // Cleared before logging so a new fetch is not blocked by a failed start.
        fetchInProgress.set(false);

        LOGGER.log('s', "Fetching configuration for update could not start error %s",
                        error.getMessage()
        );
    }

    @Override
    public void onResult(boolean responseSuccessful, String responseString) {
        // Any exception from result handling or from the listener is logged and not rethrown;
        // fetchInProgress has been cleared already in that case.
        try {
            fetchInProgress.set(false);

            LOGGER.log('d', "Received update configuration response %b from service " +
                    "app configuration value %s", responseSuccessful, responseString);

            // If we fetched the configuration successfully
            if (handleFetchResult(responseSuccessful, responseString)) {
                // tell listener layer that config was updated
                updateListener.onConfigurationUpdated(configParser.getConfig().getMap());
            }

        } catch (Exception ex) {
            LOGGER.log('s', "Exception %s after receiving update on " +
                            "configuration call back from server",
                            ex.getMessage()
            );
        }
    }
}
