/*
 * Keeps the session configuration as a JSON-derived flags map plus a ConfigNode over it, and hands
 * new configurations to registered ConfigSource listeners. loadConfiguration parses the string
 * through setConfiguration, expands nested JSON, runs migrateLegacyKeys, then notifies listeners
 * whose accepted keys contain the version. The migration draws random sampling flags and rewrites
 * older whitelist, masked-view and header keys into the sensitiveData and rawCapture shapes.
 * sessionFlags and configVersion are static, so every instance and createCurrentConfig see the
 * last configuration set.
 */
package config;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import agent.core.CurrentApplication;
import app.telemetry2.ConfigParser;
import app.telemetry2.JsonUtils;
import app.telemetry2.ObjectNames;
import app.telemetry2.PreferenceStore;
import logging.Logger;
import logging.LoggerFactory;

public class SessionConfigManager {

    public static final Logger LOGGER;
    public static final SecureRandom RANDOM;

    static {
        LOGGER = LoggerFactory.getLogger(SessionConfigManager.class);
        RANDOM = new SecureRandom();
    }

    /**
     * Replaced by setConfiguration, then edited in place by decideMonitorSession and
     * migrateLegacyKeys during loadConfiguration.
     */
    public static Map<String, Object> sessionFlags = new HashMap<>();
    public static int configVersion;

    /**
     * Insertion order sets the order in which notifyListeners calls them; duplicate registrations
     * are ignored by the set.
     */
    public final Set<ConfigSource> listeners = new LinkedHashSet<>();
    public final ConfigParser configParser;

    public ConfigNode currentConfig;

    public SessionConfigManager() {
        configParser = ConfigParser.getInstance();
        // Starts from an empty configuration at version 1; if that fails, currentConfig becomes an
        // empty node while the static flags and version keep their values.
        try {
            String config = ConfigNodes.empty().toString();
            setConfiguration(config, 1);
        } catch (JSONException e) {
            LOGGER.log('e', "Failed to init with empty configuration");
            currentConfig = ConfigNodes.empty();
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static void decideMonitorSession(Context context, Integer deviceMonitorSessionRatio, Integer monitorSessionRatio, Consumer<Boolean> onMonitorDecided) {
        // Decision order: a per-session ratio wins, then a device ratio with a context, and when
        // neither is given the session is monitored.
        boolean monitorSession = false;

        if (monitorSessionRatio != null) {
            // An out-of-range ratio, here or for the device, leaves the session unmonitored, and
            // nothing is stored.
            if (monitorSessionRatio < 0 || monitorSessionRatio > 100) {
                LOGGER.log('w', "Invalid ratio value for session %d", monitorSessionRatio);
            } else {
                // randomPercent is 1 to 100, so a ratio of 30 passes 30 times in 100, 0 never and
                // 100 always.
                monitorSession = monitorSessionRatio >= randomPercent();
            }
        } else if (deviceMonitorSessionRatio != null && context != null) {
            PreferenceStore appPreferences = new PreferenceStore(context);
            // When nothing is stored yet, these read as 0 and false: no device share monitored yet.
            int deviceMonitorSessionRatioDB = appPreferences.prefs.getInt("deviceMonitorSessionRatio", 0);
            boolean isDeviceMonitorSessionDB = appPreferences.prefs.getBoolean("isDeviceMonitorSession", false);

            if (deviceMonitorSessionRatio < 0 || deviceMonitorSessionRatio > 100) {
                LOGGER.log('w', "Invalid device monitor ratio value for session %d", deviceMonitorSessionRatio);
            } else {
                // The stored decision is kept unless the ratio changed; only the changed share is re-sampled
                if (isDeviceMonitorSessionDB && deviceMonitorSessionRatioDB > deviceMonitorSessionRatio) {
                    // Ratio lowered: a monitored device stays monitored with chance new/old. From
                    // 50 to 20 the draw is 1 to 50 and passes above 30, 20 times in 50; old is at
                    // least 1 here, so nextInt gets a positive bound.
                    monitorSession = deviceMonitorSessionRatioDB - deviceMonitorSessionRatio < RANDOM.nextInt(deviceMonitorSessionRatioDB) + 1;
                } else if (!isDeviceMonitorSessionDB && deviceMonitorSessionRatioDB < deviceMonitorSessionRatio) {
                    // Ratio raised: an unmonitored device joins with chance (new-old)/(100-old).
                    // From 20 to 50 the draw is 1 to 80 and passes at 30 or less, so 20% plus 30
                    // of the other 80% gives 50%; on first use old is 0, giving new/100.
                    monitorSession = deviceMonitorSessionRatio - deviceMonitorSessionRatioDB >= RANDOM.nextInt(100 - deviceMonitorSessionRatioDB) + 1;
                } else {
                    monitorSession = isDeviceMonitorSessionDB;
                }

                deviceMonitorSessionRatioDB = deviceMonitorSessionRatio;
                appPreferences.prefs.edit().putInt("deviceMonitorSessionRatio", deviceMonitorSessionRatioDB).apply();
                appPreferences.prefs.edit().putBoolean("isDeviceMonitorSession", monitorSession).apply();
            }

        } else {
            monitorSession = true;
        }

        sessionFlags.put("monitorSession", monitorSession);
        if (onMonitorDecided != null)
            onMonitorDecided.accept(monitorSession);
    }

    public static ConfigNode createCurrentConfig() {
        // Builds a new node over the current static flags and version on each call, separate from
        // currentConfig.
        return new MapConfigNode(sessionFlags, configVersion, ConfigParser.getInstance());
    }

    public static int randomPercent() {
        // Uniform over 1 to 100 inclusive, so ratio >= randomPercent() is true with chance
        // ratio/100.
        return RANDOM.nextInt(100) + 1;
    }

    public String processMaskedJson(ConfigNode remoteConfig, String maskedJson, boolean newVersion) throws JSONException {
        // With an empty remote configuration the stored masking JSON is returned as given, even
        // when empty or null.
        if (!remoteConfig.isEmpty()) {
            ConfigNode maskingConfig;
            if (!TextUtils.isEmpty(maskedJson)) {
                maskingConfig = new MapConfigNode(JsonUtils.toMap(maskedJson), 2, ConfigParser.getInstance());
                if (newVersion) {
                    // New-version path: screen modes are merged first and the masking node is the
                    // receiver of merge; the other path calls merge on the remote node, with null
                    // when no masking JSON is stored.
                    maskingConfig = mergeSensitiveData(remoteConfig, maskingConfig).merge(remoteConfig);
                    return new JSONObject(maskingConfig.getMap()).toString();
                }
            } else {
                maskingConfig = null;
            }
            maskingConfig = remoteConfig.merge(maskingConfig);
            return new JSONObject(maskingConfig.getMap()).toString();
        }
        return maskedJson;
    }

    public final ConfigNode mergeSensitiveData(ConfigNode remoteConfig, ConfigNode maskingConfig) {
        ConfigNode remoteSensitiveData = remoteConfig.getNode("sensitiveData").getNode("android");
        ConfigNode maskingSensitiveData = maskingConfig.getNode("sensitiveData").getNode("android");
        ConfigParser parser = configParser;

        final Integer defaultMode = 2;
        // The global mode is the higher of both sides, each read with 2 as its default; 1 remote
        // and 3 masking gives 3.
        int globalMode = Math.max(parser.readMode(remoteSensitiveData, defaultMode), parser.readMode(maskingSensitiveData, defaultMode));

        maskingSensitiveData.getMap().put("mode", parser.modeName(globalMode));
        // Global unmask_views are dropped from the masking side, as they are from each masking
        // screen below.
        maskingSensitiveData.getNode("global").getMap().remove("unmask_views");

        Collection<Map<String, Object>> remoteScreens = remoteSensitiveData.getCollection("screens", Collections.<Map<String, Object>>emptyList());
        Map<String, Map<String, Object>> remoteScreensCache = new HashMap<>();
        for (Map<String, Object> remoteScreen : remoteScreens) {
            // Screens are keyed by simple name; when two remote screens share a name the later
            // one's mode wins.
            String remoteScreenName = ObjectNames.simpleName(String.valueOf(remoteScreen.get("name")));
            String remoteScreenMode = String.valueOf(remoteScreen.get("mode"));
            Integer remoteModeVal = parser.parseMode(remoteScreenMode, globalMode);

            Map<String, Object> cacheData = new HashMap<>();
            cacheData.put("mode", remoteModeVal);
            remoteScreensCache.put(remoteScreenName, cacheData);
        }

        // Each masking screen keeps the stricter of its own mode and the remote (or global) mode
        for (Map<String, Object> maskingScreen : maskingSensitiveData.getCollection("screens", Collections.<Map<String, Object>>emptyList())) {
            maskingScreen.remove("unmask_views");
            String maskingScreenName = ObjectNames.simpleName(String.valueOf(maskingScreen.get("name")));
            String maskingScreenMode = String.valueOf(maskingScreen.get("mode"));
            Integer maskingModeVal = parser.parseMode(maskingScreenMode,globalMode);
            int newModeVal;

            // Example: with global 3, a masking screen at 1 gets 4 if the same-named remote screen
            // has 4, otherwise 3; remote screens absent from the masking side are not added.
            if(remoteScreensCache.containsKey(maskingScreenName))
                newModeVal = Math.max((Integer) remoteScreensCache.get(maskingScreenName).get("mode"), maskingModeVal);
            else
                newModeVal = Math.max(globalMode, maskingModeVal);

            maskingScreen.put("mode", parser.modeName(newModeVal));
        }

        // The edits were made in the maps read from maskingConfig, which is returned itself.
        return maskingConfig;
    }

    public final void addWhitelistScreens(Collection<String> whitelistScreens, Collection<Map<String, Object>> androidScreens) {
        // Null or empty input adds nothing, not even the default screen entry.
        if (whitelistScreens == null || whitelistScreens.isEmpty()) {
            return;
        }
        for (String name : whitelistScreens) {
            Map<String, Object> screen = new HashMap<>();
            androidScreens.add(screen);
            screen.put("name", ObjectNames.simpleName(name));
            // Each whitelisted name becomes its own screen entry, even when a screen of that name
            // already exists.
            screen.put("mode", "input");
        }
        // One defaultScreen entry with mode 5 follows the whitelisted names on each non-empty
        // call.
        Map<String, Object> defaultScreen = new HashMap<>();
        androidScreens.add(defaultScreen);
        defaultScreen.put("name", "defaultScreen");
        defaultScreen.put("mode", 5);
    }

    public void addListener(ConfigSource listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    public boolean loadConfiguration(String config, int version) throws JSONException {
        // Returns false only when a listener threw ClassCastException; a JSONException from
        // setConfiguration leaves the previous flags, version and node in place.
        setConfiguration(config, version);
        JsonUtils.parseNestedJson(sessionFlags);
        migrateLegacyKeys(sessionFlags);
        return notifyListeners(currentConfig);
    }

    public synchronized boolean notifyListeners(ConfigNode newConfig) {
        int version = newConfig.getVersion();
        // Iterating a copy lets a listener add or remove listeners inside applyConfig;
        // synchronized keeps two notifications on this instance from running at once.
        for (ConfigSource listener : new LinkedHashSet<>(listeners)) {
            if (listener.getConfigKeys().contains(version)) {
                try {
                    listener.applyConfig(newConfig);
                } catch (ClassCastException classCast) {
                    // A ClassCastException stops the loop, so later listeners miss this
                    // configuration; any other throwable is logged and the loop continues.
                    LOGGER.log('s', "Configuration loading error on %s with exception %s", listener, classCast);
                    return false;
                } catch (Throwable throwable) {
                    LOGGER.logThrowable('e', "exception when calling onConfig for listener %s", throwable, listener);
                }
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    public final Collection<Map<String, Object>> getOrCreateAndroidScreens(Map<String, Object> sessionFlags) {
        // Creates any missing level of sensitiveData, android and screens, then returns the live
        // screens list so additions land in the flags map.
        if (!sessionFlags.containsKey("sensitiveData")) {
            sessionFlags.put("sensitiveData", new HashMap<>());
        }
        Map<String, Object> sensitiveData = (Map<String, Object>) sessionFlags.get("sensitiveData");
        if (!sensitiveData.containsKey("android")) {
            sensitiveData.put("android", new HashMap<String, Object>());
        }
        Map<String, Object> android = (Map<String, Object>) sensitiveData.get("android");
        if (!android.containsKey("screens")) {
            android.put("screens", new ArrayList<Map<String, Object>>());
        }
        return (Collection<Map<String, Object>>) android.get("screens");
    }

    public ConfigNode getConfig() {
        return currentConfig;
    }

    public void setConfiguration(String configuration, int version) throws JSONException {
        // A null string is logged and rejected before anything is replaced.
        if (configuration == null) {
            LOGGER.log('e', "Configuration string can't be null!");
            throw new NullPointerException("Configuration can't be null!");
        }
        // If parsing throws, the flags, version and node keep their previous values, since all
        // three are assigned after it.
        sessionFlags = JsonUtils.toMap(configuration);
        SessionConfigManager.configVersion = version;
        currentConfig = new MapConfigNode(sessionFlags, version, ConfigParser.getInstance());
    }

    public final void addMaskedViews(Collection<Map<String, String>> views, Collection<Map<String, Object>> screens) {
        for (Map<String, String> view : views) {
            String viewId = view.get("id");
            String parentName = view.get("parent");
            if (TextUtils.isEmpty(viewId) || TextUtils.isEmpty(parentName)) {
                continue;
            }
            String parentShortName = ObjectNames.simpleName(parentName);
            Map<String, Object> targetedScreen = null;
            for (Map<String, Object> screen : screens) {
                // The first screen whose name matches the parent's simple name, ignoring case,
                // receives the view; with no match a new screen holding only a name is added.
                if (parentShortName.equalsIgnoreCase(String.valueOf(screen.get("name")))) {
                    targetedScreen = screen;
                    break;
                }
            }
            if (targetedScreen == null) {
                targetedScreen = new HashMap<>();
                screens.add(targetedScreen);
                targetedScreen.put("name", parentShortName);
            }
            if (!targetedScreen.containsKey("mask_views")) {
                targetedScreen.put("mask_views", new ArrayList<Map<String, String>>());
            }
            @SuppressWarnings("unchecked") ArrayList<Map<String, String>> maskViews =
                    (ArrayList<Map<String, String>>) targetedScreen.get("mask_views");
            // Each call appends, so a view listed twice gets two mask_views entries.
            maskViews.add(Collections.singletonMap("id", viewId));
        }
    }

    public void prependListener(ConfigSource listener) {
        if (listener != null) {
            // Rebuilding the set puts the listener first; if it was already registered, addAll
            // skips its old copy, so it moves to the front.
            Set<ConfigSource> oldListeners = new LinkedHashSet<>(listeners);
            listeners.clear();
            listeners.add(listener);
            listeners.addAll(oldListeners);
        }
    }

    @SuppressWarnings("unchecked")
    public final Collection<Map<String, String>> getAndroidViews(Map<String, Object> sessionFlags) {
        Map<String, Object> sensitiveData = (Map<String, Object>) sessionFlags.get("sensitiveData");
        // Returns null when either parent map is missing, otherwise the stored views value, which
        // may itself be null.
        if (sensitiveData == null) {
            return null;
        }
        Map<String, Object> android = (Map<String, Object>) sensitiveData.get("android");
        if (android == null) {
            return null;
        }
        return (Collection<Map<String, String>>) android.get("views");
    }

    public void removeListener(ConfigSource listener) {
        listeners.remove(listener);
    }

    public Map<String, Object> getSessionParams() {
        // The view wraps the map held now; a later setConfiguration assigns a new map, and this
        // view keeps showing the old one.
        return Collections.unmodifiableMap(sessionFlags);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public final void migrateLegacyKeys(Map<String, Object> rawConfiguration) {
        try {
            // A non-Integer ratio throws ClassCastException here; it is logged, no monitorSession
            // flag is written, and the other migrations still run.
            Integer deviceMonitorSessionRatio = (Integer) rawConfiguration.get("deviceMonitorSessionRatio");
            Integer monitorSessionRatio = (Integer) rawConfiguration.get("monitorSessionRatio");
            decideMonitorSession(CurrentApplication.getCurrentApplication(), deviceMonitorSessionRatio, monitorSessionRatio, null);
        } catch (Exception e) {
            LOGGER.log('e', "this crash shouldn't happen.. rawConfiguration=%s", rawConfiguration);
        }

        if (rawConfiguration.containsKey("takeSnapshotRatio")) {
            int ratio = (int) rawConfiguration.get("takeSnapshotRatio");
            // Turns the snapshot ratio into a boolean with chance ratio/100, drawn once per load.
            rawConfiguration.put("takeSnapshot", ratio >= randomPercent());
        }
        if (rawConfiguration.containsKey("whiteListScreens")) {
            Collection whiteListScreens = (Collection) rawConfiguration.get("whiteListScreens");
            if (whiteListScreens != null && !whiteListScreens.isEmpty()) {
                Collection<Map<String, Object>> androidScreens = getOrCreateAndroidScreens(rawConfiguration);
                addWhitelistScreens(whiteListScreens, androidScreens);
            }
        }
        Collection<Map<String, String>> androidViews = getAndroidViews(rawConfiguration);
        if (androidViews != null && !androidViews.isEmpty()) {
            Collection<Map<String, Object>> androidScreens = getOrCreateAndroidScreens(rawConfiguration);
            addMaskedViews(androidViews, androidScreens);
        }

        LOGGER.log('d', "rawConfiguration=%s", rawConfiguration);

        Object rawCaptureObj = rawConfiguration.get("rawCapture");
        // Header migration needs a rawCapture map and at least one non-empty collection under
        // headersToExclude or headersToMask.
        if (!(rawCaptureObj instanceof Map)) {
            LOGGER.log('d', "No 'rawCapture' map => skip old-keys migration");
            return;
        }
        @SuppressWarnings("unchecked") Map<String, Object> rawCaptureMap = (Map<String, Object>) rawCaptureObj;

        Object oldExcludeVal = rawCaptureMap.get("headersToExclude");
        Object oldMaskVal = rawCaptureMap.get("headersToMask");

        boolean hasOldExclude = (oldExcludeVal instanceof Collection) && !((Collection) oldExcludeVal).isEmpty();
        boolean hasOldMask = (oldMaskVal instanceof Collection) && !((Collection) oldMaskVal).isEmpty();

        if (!hasOldExclude && !hasOldMask) {
            LOGGER.log('d', "No top-level 'headersToExclude'/'headersToMask' => skipping migration");
            return;
        }

        Object maskingObj = rawCaptureMap.get("masking");
        ArrayList<Map<String, Object>> maskingList;
        // An existing ArrayList is extended in place; another collection is copied into a new
        // list, and anything else starts an empty one.
        if (maskingObj instanceof ArrayList) {
            maskingList = (ArrayList<Map<String, Object>>) maskingObj;
        } else if (maskingObj instanceof Collection) {
            maskingList = new ArrayList<>((Collection) maskingObj);
        } else {
            maskingList = new ArrayList<>();
        }

        // Legacy top-level header rules become one masking entry matching every http URL
        Map<String, Object> binding = new HashMap<>();
        binding.put("urlRegex", "http");
        if (hasOldExclude) {
            binding.put("headersToExclude", oldExcludeVal);
        }
        if (hasOldMask) {
            binding.put("headersToMask", oldMaskVal);
        }
        maskingList.add(binding);

        rawCaptureMap.put("masking", maskingList);
        // Both old keys are removed even if only one held headers; with them gone, a second run on
        // the same map adds no second entry.
        rawCaptureMap.remove("headersToExclude");
        rawCaptureMap.remove("headersToMask");

        LOGGER.log('i', "Moved old 'headersToExclude'/'headersToMask' into 'masking' with urlRegex='http'");
    }
}
