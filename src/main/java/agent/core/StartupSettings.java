/*
 * Holds the options the agent starts with, filled through the nested builder and read by the agent
 * as typed getters or as a flat string-keyed map. Callers get a builder from create, chain setters
 * that overwrite scalars or append to collections, then call build, which hands every builder
 * field by position to the private constructor. Agent.start reads isNativeDetectionDisabled before
 * startAgent to choose its delegate, and logs toString. toMap exports the settings under keys that
 * in several cases differ from the field names. A built object and its builder share the same
 * collection instances.
 */
package agent.core;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import bridge.ViewFinderBridge;

import org.json.JSONObject;

/**
 * Settings the agent is started with.
 */
public class StartupSettings {

    private final String reportUrl;
    private final String configurationUrl;
    private final boolean internalConfig;
    private final boolean hybridMode;
    private final String appId;
    /**
     * Shares the builder's JSONObject, so toMap and toString expose that same object rather than a
     * copy.
     */
    private final JSONObject userProperties;
    /**
     * These lists come straight from the builder without copying, so they are never null when
     * built through it but can still change after build.
     */
    private final List<String> certPaths;
    private final List<byte[]> certBytes;
    private final boolean androidXSupported;
    private final String configPath;
    /**
     * Only a weak reference is held, so these settings do not keep the activity alive.
     */
    private final WeakReference<Activity> activityReference;
    /**
     * Held strongly, and preferred over the activity's application by getContext.
     */
    private final Context applicationContext;
    /**
     * Exported by toMap under the key pluginType.
     */
    private final String sdkType;
    private final boolean permitOfflineExecution;
    private final List<String> screensToExclude;
    private final boolean fragmentsSupported;
    private final boolean disableNativeDetection;
    private final Collection<Class<?>> viewsToExclude;
    private final boolean useMultipleFragmentsForExclusion;
    /**
     * Printed by toString as disableNativeScreenDetection; this is a different setting from
     * disableNativeDetection, which changes which agent delegate starts.
     */
    private final boolean discardNativeScreens;
    /**
     * Boxed so that an unset ratio stays null rather than 0; both setMonitorSessionRatio and
     * setDropReplayPercent write to it.
     */
    private final Integer monitorSessionRatio;
    private final String cuid;
    private final boolean sensitiveDataHardeningAnalytics;
    private final boolean sensitiveDataHardeningConfiguration;
    private final Integer deviceMonitorSessionRatio;
    private final ViewFinderBridge viewFinderBridge;
    private final Integer defaultMaskingMode;
    private final String frameworkVersion;
    private final boolean allowUnsupportedApi;
    private final List<String> mandatoryUnmaskedScreens;

    /**
     * Private, so instances come only from StartupSettingsBuilder.build. The thirty parameters are
     * matched by position and several neighbouring booleans and Strings share a type, so
     * reordering them here or in build still compiles but silently swaps values.
     */
    private StartupSettings(String reportUrl,
                            String configurationUrl,
                            boolean hybridMode,
                            boolean fragmentsSupported,
                            boolean androidXSupported,
                            String appId,
                            JSONObject userProperties,
                            List<String> certPaths,
                            List<byte[]> certBytes,
                            String configPath,
                            WeakReference<Activity> activityReference,
                            Context applicationContext,
                            String sdkType,
                            boolean internalConfig,
                            boolean permitOfflineExecution,
                            boolean disableNativeDetection,
                            List<String> screensToExclude,
                            boolean discardNativeScreens,
                            Integer monitorSessionRatio,
                            String cuid,
                            boolean sensitiveDataHardeningAnalytics,
                            boolean sensitiveDataHardeningConfiguration,
                            Integer deviceMonitorSessionRatio,
                            ViewFinderBridge viewFinderBridge,
                            boolean useMultipleFragmentsForExclusion,
                            Integer defaultMaskingMode,
                            String frameworkVersion,
                            Collection<Class<?>> viewsToExclude,
                            boolean allowUnsupportedApi,
                            List<String> mandatoryUnmaskedScreens) {
        // Stores each argument as given, with no null checks or copies; only the parameter order
        // matters, not the order of these assignments.
        this.reportUrl = reportUrl;
        this.userProperties = userProperties;
        this.configurationUrl = configurationUrl;
        this.internalConfig = internalConfig;
        this.appId = appId;
        this.certPaths = certPaths;
        this.certBytes = certBytes;
        this.activityReference = activityReference;
        this.applicationContext = applicationContext;
        this.hybridMode = hybridMode;
        this.fragmentsSupported = fragmentsSupported;
        this.sdkType = sdkType;
        this.configPath = configPath;
        this.permitOfflineExecution = permitOfflineExecution;
        this.androidXSupported = androidXSupported;
        this.disableNativeDetection = disableNativeDetection;
        this.screensToExclude = screensToExclude;
        this.discardNativeScreens = discardNativeScreens;
        this.monitorSessionRatio = monitorSessionRatio;
        this.cuid = cuid;
        this.sensitiveDataHardeningAnalytics = sensitiveDataHardeningAnalytics;
        this.sensitiveDataHardeningConfiguration = sensitiveDataHardeningConfiguration;
        this.deviceMonitorSessionRatio = deviceMonitorSessionRatio;
        this.viewFinderBridge = viewFinderBridge;
        this.useMultipleFragmentsForExclusion = useMultipleFragmentsForExclusion;
        this.frameworkVersion = frameworkVersion;
        this.viewsToExclude = viewsToExclude;
        this.defaultMaskingMode = defaultMaskingMode;
        this.allowUnsupportedApi = allowUnsupportedApi;
        this.mandatoryUnmaskedScreens = mandatoryUnmaskedScreens;
    }

    /**
     * Null both when no activity was set and when the weakly held activity has been garbage
     * collected.
     */
    public Activity getActivity() {
        return null == activityReference ? null : activityReference.get();
    }

    /**
     * The application context if set, else the application of the activity.
     */
    public Context getContext() {
        Activity activity = getActivity();
        // With an application context set, that context is returned even while an activity is
        // alive; with neither set, or with only an activity that has been collected, the result is
        // null.
        return null != applicationContext ? applicationContext : (null == activity ? null : activity.getApplication());
    }

    public ViewFinderBridge getViewFinderBridge() {
        return viewFinderBridge;
    }

    /**
     * Defaults to true when built through StartupSettingsBuilder.
     */
    public boolean isAndroidXSupported() {
        return androidXSupported;
    }

    /**
     * Agent.start checks this before starting and, when true, replaces its delegate with
     * DefaultAgent.getInstance() and then calls startAgent on it.
     */
    public boolean isNativeDetectionDisabled() {
        return disableNativeDetection;
    }

    /**
     * Builds a new synchronized map on every call, with booleans autoboxed and the shared lists
     * put in as the same instances, so later changes to those lists show through the map. Several
     * keys differ from the field names, for example discardNativeScreens is stored under
     * discardAllNativeScreens and allowUnsupportedApi under recordUnsupportedOSMajorVer.
     */
    public Map<String, Object> toMap() {
        // HashMap accepts null values, so unset settings appear as keys mapped to null. The
        // activity, application context and view finder bridge are not included.
        Map<String, Object> extended = Collections.synchronizedMap(new HashMap<String, Object>());
        extended.put("url", reportUrl);
        extended.put("userProperties", userProperties);
        extended.put("appid", appId);
        extended.put("applicationConfigUrl", configurationUrl);
        extended.put("isInternalConfig", internalConfig);
        extended.put("isHybridMode", hybridMode);
        extended.put("cert", certPaths);
        extended.put("certBytes", certBytes);
        extended.put("pluginType", sdkType);
        extended.put("frameWorkVersion", frameworkVersion);
        extended.put("viewsToExclude", viewsToExclude);
        extended.put("isFragmentsSupported", fragmentsSupported);
        extended.put("isAndroidXSupported", androidXSupported);
        extended.put("configPath", configPath);
        extended.put("permitOfflineExecution", permitOfflineExecution);
        extended.put("disableNativeDetection", disableNativeDetection);
        extended.put("screensToExclude", screensToExclude);
        extended.put("discardAllNativeScreens", discardNativeScreens);
        extended.put("useMultipleFragmentsForExclusion", useMultipleFragmentsForExclusion);
        extended.put("monitorSessionRatio", monitorSessionRatio);
        // Stored under the upper-case key CUID, unlike the camel-case keys around it.
        extended.put("CUID", cuid);
        extended.put("sensitiveDataHardeningAnalytics", sensitiveDataHardeningAnalytics);
        extended.put("sensitiveDataHardeningConfiguration", sensitiveDataHardeningConfiguration);
        // The key is written deviceMonitorSessionRation, and lookups must use exactly that
        // spelling.
        extended.put("deviceMonitorSessionRation", deviceMonitorSessionRatio);
        extended.put("defaultMaskingMode", defaultMaskingMode);
        extended.put("recordUnsupportedOSMajorVer", allowUnsupportedApi);
        // mandatoryUnmaskedScreens is exported under whiteListScreens, the name the builder's
        // Javadoc gives the configuration list.
        extended.put("whiteListScreens", mandatoryUnmaskedScreens);
        return extended;
    }

    /**
     * Agent.start logs this string at info level. Besides the fields the inner comment names,
     * frameworkVersion, useMultipleFragmentsForExclusion, allowUnsupportedApi and
     * mandatoryUnmaskedScreens are not printed.
     */
    @Override
    public String toString() {
        // Prints the activity through getActivity(), so a collected activity shows as null. Cert
        // bytes, excluded views and view finder bridge are left out.
        return "StartupSettings{" +
                "isInternalConfig=" + internalConfig +
                ", isHybridMode=" + hybridMode +
                ", isFragmentsSupported=" + fragmentsSupported +
                ", isAndroidXSupported=" + androidXSupported +
                ", permitOfflineExecution=" + permitOfflineExecution +
                ", isDisableNativeDetection=" + disableNativeDetection +
                String.format(", reportUrl=%s", reportUrl) +
                String.format(", configurationUrl=%s", configurationUrl) +
                String.format(", appId=%s", appId) +
                String.format(", userProperties=%s", userProperties) +
                String.format(", certPath=%s", certPaths) +
                String.format(", configPath=%s", configPath) +
                String.format(", activityContext=%s", getActivity()) +
                String.format(", applicationContext=%s", applicationContext) +
                String.format(", cuid=%s", cuid) +
                String.format(", sdkType=%s", sdkType) +
                String.format(", sensitiveDataHardeningAnalytics=%s", sensitiveDataHardeningAnalytics) +
                String.format(", sensitiveDataHardeningConfiguration=%s", sensitiveDataHardeningConfiguration) +
                ", screensToExclude=" + screensToExclude +
                ", disableNativeScreenDetection=" + discardNativeScreens +
                ", monitorSessionRatio=" + monitorSessionRatio +
                ", deviceMonitorSessionRatio=" + deviceMonitorSessionRatio +
                ", defaultMaskingMode=" + defaultMaskingMode +
                '}';
    }

    /**
     * Helper class to instantiate the StartupSettings model object
     */
    public static final class StartupSettingsBuilder {

        private String reportUrl;
        private String configurationUrl;
        private String appId;
        private WeakReference<Activity> activityReference;
        private Context applicationContext;
        private boolean hybridMode;

        private boolean internalConfig;
        private String configPath;
        private String sdkType;
        private String frameworkVersion;
        /**
         * These two start true, while every other boolean in the builder starts false.
         */
        private boolean androidXSupported = true;
        private boolean fragmentsSupported = true;
        private boolean permitOfflineExecution;
        private boolean disableNativeDetection;
        /**
         * A HashSet, so a class named in several excludeViews calls is kept once.
         */
        private Collection<Class<?>> viewsToExclude = new HashSet<>();
        /**
         * Each of these collections is created once per builder and handed to every
         * StartupSettings it builds, so a second build, or a setter called after build, shares and
         * changes the same instances.
         */
        private final List<String> certPaths = new ArrayList<>();
        private final List<byte[]> certBytes = new ArrayList<>();
        private final List<String> screensToExclude = new ArrayList<>();
        private final JSONObject userProperties = new JSONObject();
        private boolean discardNativeScreens;
        /**
         * Integer rather than int, so an unset ratio reaches toMap as null instead of 0.
         */
        private Integer monitorSessionRatio;
        private Integer deviceMonitorSessionRatio;
        private String cuid;
        private boolean sensitiveDataHardeningAnalytics;
        private boolean sensitiveDataHardeningConfiguration;
        private ViewFinderBridge viewFinderBridge;
        private boolean useMultipleFragmentsForExclusion;
        private Integer defaultMaskingMode;
        private boolean allowUnsupportedApi;
        private final List<String> mandatoryUnmaskedScreens = new ArrayList<>();

        /**
         * Private, so a builder is obtained only through create().
         */
        private StartupSettingsBuilder() {
        }

        /**
         * Creates a new builder instance
         */
        public static StartupSettingsBuilder create() {
            return new StartupSettingsBuilder();
        }

        /**
         * Creates the StartupSettings model from the properties set on this builder
         *
         * @return StartupSettings object instance
         */
        public StartupSettings build() {
            // Passes the builder's fields in the constructor's parameter order without validating
            // them, so a missing URL or app id reaches the settings as null and an activity that
            // was never set leaves activityReference null.
            return new StartupSettings(reportUrl,
                    configurationUrl,
                    hybridMode,
                    fragmentsSupported,
                    androidXSupported,
                    appId,
                    userProperties,
                    certPaths,
                    certBytes,
                    configPath,
                    activityReference,
                    applicationContext,
                    sdkType,
                    internalConfig,
                    permitOfflineExecution,
                    disableNativeDetection,
                    screensToExclude,
                    discardNativeScreens,
                    monitorSessionRatio,
                    cuid,
                    sensitiveDataHardeningAnalytics,
                    sensitiveDataHardeningConfiguration,
                    deviceMonitorSessionRatio,
                    viewFinderBridge,
                    useMultipleFragmentsForExclusion,
                    defaultMaskingMode,
                    frameworkVersion,
                    viewsToExclude,
                    allowUnsupportedApi,
                    mandatoryUnmaskedScreens
            );
        }

        /**
         * Will disable live monitoring of all native screens
         */
        public StartupSettingsBuilder discardAllNativeScreens() {
            // Stored as discardNativeScreens and exported by toMap as discardAllNativeScreens.
            this.discardNativeScreens = true;
            return this;
        }

        /**
         * This will enable hybrid mode
         */
        public StartupSettingsBuilder enableHybridMode() {
            // Exported by toMap as isHybridMode and printed by toString.
            this.hybridMode = true;
            return this;
        }

        /**
         * This will mark the configuration as internal
         */
        public StartupSettingsBuilder enableInternalConfig() {
            // Exported by toMap under the key isInternalConfig.
            this.internalConfig = true;
            return this;
        }

        /**
         * Adds to what earlier calls added instead of replacing it. A call with no arguments adds
         * nothing, and an explicitly null array makes Arrays.asList throw NullPointerException.
         */
        public StartupSettingsBuilder excludeViews(Class<?>... viewsToExclude) {
            this.viewsToExclude.addAll(Arrays.asList(viewsToExclude));
            return this;
        }

        /**
         * The activity is kept as a weak reference
         *
         * @param activity - An activity instance
         */
        public StartupSettingsBuilder setActivity(Activity activity) {
            // A null activity still produces a WeakReference whose get returns null, so
            // getActivity and getContext then behave as if no activity was set.
            this.activityReference = new WeakReference<>(activity);
            return this;
        }

        /**
         * @param appId - application id
         */
        public StartupSettingsBuilder setAppId(String appId) {
            // Exported by toMap under the lower-case key appid.
            this.appId = appId;
            return this;
        }

        public StartupSettingsBuilder setApplicationContext(Context currentContext) {
            // Once set, getContext returns this context even while an activity is also set.
            this.applicationContext = currentContext;
            return this;
        }

        public StartupSettingsBuilder setCuid(String cuid) {
            this.cuid = cuid;
            return this;
        }

        public StartupSettingsBuilder setMonitorSessionRatio(int monitorSessionRatio) {
            // Boxes the int into the shared ratio field; setDropReplayPercent writes the same
            // field, so whichever of the two is called last wins.
            this.monitorSessionRatio = monitorSessionRatio;
            return this;
        }

        /**
         * @param reportUrl - report server URL
         */
        public StartupSettingsBuilder setReportUrl(String reportUrl) {
            // Exported by toMap under the key url.
            this.reportUrl = reportUrl;
            return this;
        }

        /**
         * @param sdkType - the sdk (plugin) type
         */
        public StartupSettingsBuilder setSdkType(String sdkType) {
            // Exported by toMap under pluginType and printed by toString as sdkType.
            this.sdkType = sdkType;
            return this;
        }

        /**
         * Exclude collection of specific screens by name
         */
        public StartupSettingsBuilder setScreensToExclude(Collection<String> screensToExclude) {
            // Appends to the list from earlier calls rather than replacing it; a null collection
            // makes addAll throw NullPointerException.
            this.screensToExclude.addAll(screensToExclude);
            return this;
        }

        public StartupSettingsBuilder setFrameworkVersion(String frameworkVersion) {
            // Exported by toMap under frameWorkVersion and not printed by toString.
            this.frameworkVersion = frameworkVersion;
            return this;
        }

        /**
         * Records on SDK levels above the supported maximum (the max-SDK startup check reads
         * recordUnsupportedOSMajorVer).
         */
        public StartupSettingsBuilder allowUnsupportedApi() {
            this.allowUnsupportedApi = true;
            return this;
        }

        /**
         * Screens recorded unmasked; they join the configuration's whiteListScreens.
         */
        public StartupSettingsBuilder setMandatoryUnmaskedScreens(List<String> screens) {
            // Appends like setScreensToExclude, so repeated calls accumulate screens and a null
            // list throws NullPointerException from addAll.
            this.mandatoryUnmaskedScreens.addAll(screens);
            return this;
        }

        /**
         * The percentage of sessions whose recording is dropped: the rest are monitored.
         */
        public StartupSettingsBuilder setDropReplayPercent(int dropReplayPercent) {
            // Stores the complement as the monitor ratio: 30 gives 70, 0 gives 100, and 100 gives
            // 0.
            return setMonitorSessionRatio(100 - dropReplayPercent);
        }
    }
}
