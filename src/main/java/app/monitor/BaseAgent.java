/*
 * Runs the application configuration lifecycle. A cached copy is loaded on a scheduler task, and a
 * fresh copy is then fetched from the server or the preference store. The configuration is merged
 * with any local configuration, loaded, saved with key fields removed, and reported to listeners.
 * start admits one run at a time through a static flag that every agent in the process shares; the
 * subclass's startAgent does the work, and the fetch callbacks onResult and onError clear the
 * flag. Config listeners act both as error sinks and as subscribers that receive the parsed
 * configuration.
 */
package app.monitor;

import android.content.Context;
import android.text.TextUtils;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

import config.ConfigNode;
import config.ConfigNodes;
import app.config.DeviceRuleParser;
import config.SessionConfigManager;
import app.errors.TaskException;
import logging.Logger;
import logging.LoggerFactory;
import app.overlay.PluginRegistry;
import app.report.ConfigFetcher;
import app.report.ConfigSource;
import app.report.Request;
import app.report.UploadUtils;
import app.tasks.TaskScheduler;
import app.telemetry.DeviceInfo;
import app.telemetry2.JsonUtils;
import app.telemetry2.PreferenceStore;
import app.telemetry2.TrackedJsonObject;

public abstract class BaseAgent implements BaseEvent, ConfigFetcher.FetchCallback {

    public final static Logger LOG = LoggerFactory.getLogger(BaseAgent.class);

    public final SessionConfigManager configParser;
    public final PreferenceStore configStore;
    public final Context context;
    public final DeviceInfo deviceInfo;
    public final ConfigFetcher configFetcher;
    public final Collection<ConfigErrorListener> configListeners;
    public final TaskScheduler executor;
    public static final Collection<String> excludedKeys = new HashSet<String>(Collections.singletonList("performanceGrade"));
    public final boolean offlineAllowed;
    public final boolean fetchFromServer;
    public final PluginRegistry services;
    /**
     * Static, so one fetch guard covers all agent instances. It is set by start and cleared by the
     * fetch callbacks, or by a subclass after a failed startup.
     */
    public static final AtomicBoolean fetchInProgress = new AtomicBoolean(false);

    public BaseAgent(SessionConfigManager configManager,
                          ConfigFetcher fetcher,
                          Context context,
                          PreferenceStore preferenceStore,
                          TaskScheduler executor,
                          DeviceInfo deviceInfo,
                          PluginRegistry services,
                          boolean offlineAllowed,
                          boolean fetchConfigFromServer) {
        this.configParser = configManager;
        this.configFetcher = fetcher;
        this.context = context;
        this.configStore = preferenceStore;
        this.executor = executor;
        this.configListeners = new CopyOnWriteArrayList<>();
        this.services = services;
        this.offlineAllowed = offlineAllowed;
        this.deviceInfo = deviceInfo;
        this.fetchFromServer = fetchConfigFromServer;
    }

    @Override
    public boolean start() {
        // compareAndSet makes a second start return false while a run is still outstanding,
        // instead of launching a parallel fetch.
        if(fetchInProgress.compareAndSet(false,true))
         return startAgent();
        return false;
    }

    public abstract boolean startAgent();

    public void addConfigListener(ConfigErrorListener listener) {
        if (listener == null) {
            LOG.log('w', "Not registering config listener as recived null listener.");
            return;
        }

        configListeners.add(listener);
    }

    @Override
    public void onError(Throwable e) {
        // The base callbacks only release the fetch guard; subclasses add the handling of the
        // result.
        fetchInProgress.set(false);
    }

    @Override
    public void onResult(boolean success, String config) {
        fetchInProgress.set(false);
    }

    public boolean handleFetchResult(boolean isConfigReceived, String config) throws JSONException {
        // No fallback is passed, so an offline failure here always ends in the empty-configuration
        // error, even when offline use is allowed.
        return handleConfigResult(isConfigReceived,config,null);
    }

    public boolean handleConfigResult(boolean success, String responseString, String defaultResponse)
            throws JSONException {
        Exception configurationException;
        // Offline mode is recognised only by this exact message, compared without regard to case;
        // any other failure text counts as a hard error.
        boolean isOfflineMode = !success && "Network is unreachable".equalsIgnoreCase(responseString);
        String config = responseString;
        if (!success) {
            // Example: success false with offlineAllowed true and the message Network is
            // unreachable carries on with the fallback. With offlineAllowed false, or with any
            // other message, a ConnectException holding the response text is reported.
            if (!offlineAllowed || !isOfflineMode) {
                LOG.log('e', "Application configuration does not exist on server and there is no local configuration on the device storage. aborting...");
                configurationException = new ConnectException(responseString);
                notifyError(configurationException);
                return false;
            }
            LOG.log('i',"Fetch config failed but offline execution is permitted and the error is recoverable");
            // the default response (the stored configuration, if any) stands in for the server's
            config = defaultResponse;
        }
        if(TextUtils.isEmpty(config)) {
            configurationException = new IllegalArgumentException("No application configuration");
        } else {
            ConfigNode feature = getLocalConfig();
            // With no local configuration the received text is loaded as it is. With one,
            // processMaskedJson combines the two and the combined text is loaded.
            if(feature.isEmpty()) {
                if (configParser.loadConfiguration(config, 0)) {
                    // The received text is saved, not the merged one, so the local configuration
                    // is merged again whenever the cached copy is loaded.
                    saveConfig(config);
                    return true;
                }
                configurationException = new IllegalArgumentException("Bad application configuration");
            } else {
                String mergedConfig = configParser.processMaskedJson(feature, config, isSensitiveDataHardening());
                if (configParser.loadConfiguration(mergedConfig, 0)) {
                    saveConfig(config);
                    return true;
                }
                configurationException = new IllegalArgumentException("Bad application configuration");
            }
        }
        notifyError(configurationException);
        return false;
    }



    public final void saveConfig(String config) throws JSONException {
        Map<String, Object> map = JsonUtils.toMap(config);
        Boolean boolean_resolvePublicKeyPersistency = (Boolean)map.get("resolvePublicKeyPersistency");
        // A missing resolvePublicKeyPersistency counts as false, so by default the public key is
        // dropped along with the other key fields.
        boolean resolvePublicKeyPersistency = (boolean_resolvePublicKeyPersistency != null) ? boolean_resolvePublicKeyPersistency.booleanValue() : false;
        // The three key fields are always listed for removal; encryptionPublicKey joins them
        // unless persistence was requested.
        ArrayList<String> keysToRemove = new ArrayList<String>();
        keysToRemove.add("key");
        keysToRemove.add("challengeKey");
        keysToRemove.add("encryptedKey");
        if (!resolvePublicKeyPersistency)
            keysToRemove.add("encryptionPublicKey");
        HashMap<String, String> aliases = new HashMap<String, String>();
        // The alias links encryptionPublicKey to sdkId when the stored object is built.
        aliases.put("encryptionPublicKey", "sdkId");
        TrackedJsonObject jsonObject = new TrackedJsonObject(map, Collections.emptyMap(), aliases, keysToRemove);
        configStore.putString("soltefen_configuration", jsonObject.toString());
    }

    public void clearConfig() {
        // Writes null under the configuration key; loadCachedConfig calls this when the cached
        // text fails to load.
        configStore.putString("soltefen_configuration", null);
    }



    public void notifyError(Throwable ex) {
        // Each registered listener is called in turn. Nothing here catches a listener's exception,
        // so it reaches the caller.
        for(ConfigErrorListener configListener : configListeners) {
            configListener.onConfigError(ex);

        }
    }

    public void dispatchConfigEvent(ConfigNode parsedConfig) {
        for (ConfigErrorListener configListener: configListeners) {
            // Only listeners whose config keys include this node's version receive it.
            if (configListener.getConfigKeys().contains(parsedConfig.getVersion())) {
                configListener.applyConfig(parsedConfig);
            }
        }
    }

    public void loadCachedConfig() {
        // Read once, before scheduling, so the task works on the text stored at this moment,
        // together with the local configuration captured just below.
        String storedConfig = configStore.getString("soltefen_configuration");
        boolean hasStoredConfig = !TextUtils.isEmpty(storedConfig);


        if (hasStoredConfig) {
            LOG.log('d', "loaded configuration from disk from past session. config %s", storedConfig);
        }
        ConfigNode feature = getLocalConfig();
        try {
            executor.scheduleAfter(() -> {
                // The cached load runs when either source exists; with neither, the task goes
                // straight to fetching.
                if(!feature.isEmpty() || hasStoredConfig) {
                    try {

                        String json = configParser.processMaskedJson(feature, storedConfig, isSensitiveDataHardening());
                        // On success the takeSnapshot value, true when absent, is copied into the
                        // config source as domRecordingEnabled. On failure the cached text is
                        // cleared so it is not tried again.
                        if (configParser.loadConfiguration(json, 1)) {
                            Boolean takeSnapshot = configParser.getConfig().get("takeSnapshot", Boolean.TRUE);
                            ConfigSource configSource = (ConfigSource)services.getPlugin(3);
                            configSource.putMetaValue("domRecordingEnabled", takeSnapshot);
                        } else {
                            clearConfig();
                        }
                    } catch (JSONException e) {
                        // A JSONException only skips the cached load; the fetch below still runs.
                        LOG.log('w', "Failed building configuration from %s, using default configuration", storedConfig);
                    }
                }
                try {
                        // The fetch starts after the cached load in the same task, whatever the
                        // outcome of that load.
                        fetchConfig();
                    } catch (RejectedExecutionException e) {
                        LOG.log('w',"Fetching configuration is already underway.");
                    }
            }, TaskScheduler.TaskType.LoadConfig, false, 0L);

        } catch (TaskException e) {
            // If the task cannot be scheduled, neither the cached load nor the fetch happens; the
            // error is logged and not rethrown.
            LOG.log('e', "Failed building configuration from %s, using default configuration", storedConfig, e);
        }
    }

    public final boolean isDeviceNotMonitored(ConfigNode parsedConfig) {
        ConfigNode deviceConfig = parsedConfig.getChild("device");
        if (!deviceConfig.isEmpty()) {
            DeviceRuleParser ruleParser = new DeviceRuleParser();
            // True when the device fails the rules, with excludedKeys left out of the match. An
            // empty device node means the device is monitored.
            return !ruleParser.parse(deviceConfig.getValue()).matches(deviceInfo, excludedKeys);
        }
        return false;
    }

    /**
     * Returns true when the session should not be monitored. Example: an absent monitorSession
     * gives true; monitorSession true with an excluded device sets both flags to false and gives
     * true; monitorSession true with a matching device gives false.
     */
    public boolean applyMonitoringSettings(ConfigNode parsedConfig) {
        Boolean monitorSession = parsedConfig.get("monitorSession", Boolean.valueOf(false));
        if (monitorSession.booleanValue()) {
            boolean notMonitored = isDeviceNotMonitored(parsedConfig);
            if (notMonitored) {
                // The node is changed in place, so listeners that later receive it see monitoring
                // switched off.
                parsedConfig.put("isDeviceMonitored", Boolean.valueOf(false));
                parsedConfig.put("monitorSession", Boolean.valueOf(false));
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    public final void fetchConfig() {
        if (fetchFromServer) {
            LOG.log('d',"Attempting to fetch new configuration from server");
            // This agent is passed as the callback, so the result comes back through onResult or
            // onError.
            configFetcher.fetchConfig(this,
                    UploadUtils.createUploaderFromServices((Request.Data)this.services.getPlugin(26), services));
         } else {
            // Without a server fetch, the stored text is reported as a successful result straight
            // away, on the calling thread.
            String config = configStore.getString("soltefen_configuration");
            LOG.log('d', "Using current existing configuration");
            onResult(true, config);
        }
     }

    public final ConfigNode getLocalConfig() {
        ConfigSource configSource = (ConfigSource)services.getPlugin(3);
        // A missing localConfig entry yields an empty node, which callers treat as no local
        // configuration.
        return configSource.getMetaValueOrDefault("localConfig", ConfigNodes.empty());
    }

    public final boolean isSensitiveDataHardening() {
        ConfigSource configSource = (ConfigSource)services.getPlugin(3);
        return configSource.getMetaValueOrDefault("sensitiveDataHardeningConfiguration", Boolean.valueOf(false)).booleanValue();
    }

}
