/*
 * Bridges JS calls to Agent and pushes session events back to JS. Each @ReactMethod entry point
 * does one of three things: it forwards straight to Agent, it answers through a success or error
 * Callback, or, when given a React view id, it goes through resolveViewAndExecute. That method
 * finds the native View on the UI thread under either the legacy or the Fabric UI manager and then
 * runs a ViewCallback. start builds StartupSettings from its arguments and the detected React
 * Native version, registers this module as the session callback and starts Agent. The
 * SessionCallback methods then wrap each event under the "message" key and emit it through
 * sendEvent, which reaches JS only while listenerCount, kept by addListener and removeListeners,
 * is above zero.
 */
package com.evdevel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.fabric.FabricUIManager;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.systeminfo.ReactNativeVersion;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerHelper;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.common.ViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import agent.core.CurrentApplication;
import agent.core.Agent;
import agent.core.SessionCallback;
import agent.core.StartupSettings;
import agent.core.VisibilityFlags;

/**
 * React Native bridge module exposed to JS as "Storyboard". It forwards calls to Agent and,
 * as its SessionCallback, relays session events back to JS.
 */
public class StoryboardReactModule extends ReactContextBaseJavaModule implements SessionCallback {

    /**
     * Log tag for every message this module writes; it matches the name returned by getName.
     */
    private static final String TAG = "Storyboard";

    /**
     * Keys read from ReactNativeVersion.VERSION by getReactVersion.
     */
    private static final String REACT_VERSION_KEY_MAJOR = "major";
    private static final String REACT_VERSION_KEY_MINOR = "minor";
    private static final String REACT_VERSION_KEY_PATCH = "patch";

    private static final String SDK_TYPE_REACT = "ReactNative";

    /**
     * Every event payload is a map holding its data under this single key.
     */
    private static final String EVENT_MESSAGE = "message";
    /**
     * Event names emitted to JS by the SessionCallback methods and the close callback; JS
     * listeners subscribe to these exact strings.
     */
    private static final String EVENT_SESSION_INITIALIZED = "SessionInitialized";
    private static final String EVENT_SESSION_EXCLUDED_WITH_REASON = "SessionExcludedWithReason";
    private static final String EVENT_SESSION_STARTED_WITH_CONFIGURATION = "SessionStartedWithConfiguration";
    private static final String EVENT_SESSION_WARNING = "SessionWarning";
    private static final String EVENT_SESSION_STOPPED = "SessionStopped";
    private static final String EVENT_SESSION_FAILED_WITH_ERROR = "SessionFailedWithError";
    private static final String EVENT_CONFIGURATION_UPDATED = "ConfigurationUpdated";
    private static final String EVENT_CLSE_UPDATED = "ClseUpdated";


    /**
     * Kept so optIn, optOut and start can reach the application context.
     */
    private final ReactApplicationContext reactContext;
    /**
     * Number of JS listeners; sendEvent emits nothing while this is zero or below.
     */
    private int listenerCount = 0;

    public StoryboardReactModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Work posted through this handler runs on the main thread, where the Fabric view lookup
        // is done.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Compared against ViewUtil.getUIManagerType: 2 is React Native's Fabric renderer and 1 is the
     * legacy UIManagerModule.
     */
    private static final int FABRIC_ARCH = 2;
    private static final int LEGACY_ARCH = 1;
    private Handler mainHandler;

    /**
     * Returns the version part stored under key, or -1 if it is missing, is not an Integer, or
     * reading it throws.
     */
    private int getReactVersion(String key) {
        try {
            final Object obj = ReactNativeVersion.VERSION.get(key);
            if (obj instanceof Integer) {
                return (int) obj;
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    private void setPluginParams(StartupSettings.StartupSettingsBuilder startupSettingsBuilder) {
        final int major = getReactVersion(REACT_VERSION_KEY_MAJOR);
        final int minor = getReactVersion(REACT_VERSION_KEY_MINOR);
        final int patch = getReactVersion(REACT_VERSION_KEY_PATCH);
        // For React Native 0.72.4 this gives "0.72.4"; if no part can be read it becomes
        // "-1.-1.-1".
        String versionString = String.format("%s.%s.%s", major, minor, patch);
        startupSettingsBuilder.setSdkType(SDK_TYPE_REACT)
                .setFrameworkVersion(versionString);

        // Only 0.x releases from 0.71 on look for the DebuggingOverlay view class. A failing
        // Class.forName is swallowed, so startup goes on without the exclusion when that class is
        // absent.
        if (major == 0 && minor >= 71) {
            try {
                Class cls = Class.forName("com.facebook.react.views.debuggingoverlay.DebuggingOverlay");
                startupSettingsBuilder.excludeViews(cls);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Wraps ReactMapConverter.toWritableMap so that a null map from Agent is passed on as null.
     */
    private ReadableMap toReadableMap(Map<String, String> map) {
        if (map != null) {
            return ReactMapConverter.toWritableMap(map);
        }
        return null;
    }

    @ReactMethod
    public void addListener(String eventName) {
        // Counted so that sendEvent can skip emitting while JS has no subscriber; the event name
        // itself is not tracked.
        listenerCount++;
    }

    /*
     * Resolves the native view for a React view id and passes it to the callback on the UI thread.
     * */
    private void resolveViewAndExecute(final int viewId, final ViewCallback callback) {
        // The UI manager type is derived from the id itself, so each id picks its own path.
        final int uiManagerType = ViewUtil.getUIManagerType(viewId);

        // Legacy path: the UIBlock is queued on UIManagerModule and runs later on the UI thread
        // with access to the native view hierarchy.
        if (uiManagerType == LEGACY_ARCH) {
            UIManagerModule uiManager = getReactApplicationContext().getNativeModule(UIManagerModule.class);
            if (uiManager != null) {
                uiManager.addUIBlock(
                        new UIBlock() {
                            @Override
                            public void execute(NativeViewHierarchyManager nvhm) {
                                // A missing view or any lookup error is only logged, and in that
                                // case the callback never runs.
                                try {
                                    View view = nvhm.resolveView(viewId);
                                    if (view != null) {
                                        callback.onViewResolved(view);
                                    } else {
                                        Log.d(TAG, String.format("Could not find view with id %d", viewId));
                                    }
                                } catch (Throwable exception) {
                                    Log.d(TAG, String.format("Exception when trying to locate view %d", viewId));
                                }
                            }
                        });
            } else {
                Log.d(TAG, String.format("UIManager is null for viewId: %d", viewId));
            }
        } else if (uiManagerType == FABRIC_ARCH) {
            UIManager uiManager = UIManagerHelper.getUIManager(getReactApplicationContext(), ViewUtil.getUIManagerType(viewId));

            if (uiManager != null) {
                if (uiManager instanceof FabricUIManager) {
                    final FabricUIManager fabricUIManager = (FabricUIManager) uiManager;
                    mainHandler.post(() -> {
                        try {
                            View view = fabricUIManager.resolveView(viewId);
                            if (view != null) {
                                callback.onViewResolved(view);
                            } else {
                                Log.d(TAG, "Could not find view FabricUIManager");
                            }
                        } catch (Throwable exception) {
                            Log.e(TAG, "Exception while resolving view in FabricUIManager", exception);
                        }
                    });
                }
            } else {
                Log.d(TAG, String.format("UIManager is null for viewId: %d", viewId));
            }
        }
    }

    /**
     * Every event goes through here; while listenerCount is zero or below, the event is dropped,
     * not queued.
     */
    private void sendEvent(String eventName, WritableMap params) {
        if (eventName == null) {
            Log.e(TAG, "Event name is null");
            return;
        }
        if (listenerCount > 0) {
            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    @ReactMethod
    public void disableViewHiding(final int viewId) {
        // The view id is resolved asynchronously, so this returns before
        // Agent.disableViewSensitivity runs.
        resolveViewAndExecute(viewId, new ViewCallback() {
            @Override
            public void onViewResolved(View view) {
                Agent.disableViewSensitivity(view);
            }
        });
    }

    @ReactMethod
    public void endScreen() {
        Agent.endScreen();
    }

    @ReactMethod
    public void generateSessionLink(Callback onSuccess, Callback onError) {
        // Exactly one of the two callbacks is invoked: onSuccess with the URL, or onError when
        // Agent returns null.
        String id = Agent.getSessionUrl();

        if (id != null) {
            onSuccess.invoke(id);
        } else {
            onError.invoke("error creating session link");
        }
    }

    @Override
    public String getName() {
        return "Storyboard";
    }

    @ReactMethod
    public void integrationTokens(String type, Callback onSuccess, Callback onError) {
        if (type != null && !type.isEmpty()) {
            // Type matching ignores case, so "AppsFlyer" selects session data 0 and "Crashlytics"
            // selects 1. An empty, null or unknown type goes to onError.
            switch (type.toLowerCase()) {
                case "appsflyer":
                    // If Agent returns null, onSuccess receives null rather than an empty map.
                    onSuccess.invoke(toReadableMap(Agent.getSessionData(0)));
                    break;
                case "crashlytics":
                    onSuccess.invoke(toReadableMap(Agent.getSessionData(1)));
                    break;
                default:
                    onError.invoke("integrationTokens must have a valid integration type parameter");
                    break;
            }
        } else {
            onError.invoke("integrationTokens must have a valid integration type parameter");
        }
    }

    @ReactMethod
    public void isIntegrationTokensReady(String type, Callback onSuccess, Callback onError) {
        if (type != null && !type.isEmpty()) {
            switch (type.toLowerCase()) {
                case "appsflyer":
                    // Uses the same type matching as integrationTokens; onSuccess receives the
                    // boolean from Agent.isFeatureEnabled.
                    onSuccess.invoke(Agent.isFeatureEnabled(0));
                    break;
                case "crashlytics":
                    onSuccess.invoke(Agent.isFeatureEnabled(1));
                    break;
                default:
                    onError.invoke("isIntegrationTokensReady must have a valid integration type parameter");
                    break;
            }
        } else {
            onError.invoke("isIntegrationTokensReady must have a valid integration type parameter");
        }
    }

    @ReactMethod
    public void notifyScreenLoadBegin(String name) {
        Agent.setCustomValue(name);
    }

    @ReactMethod
    public void notifyScreenLoaded(String name) {
        Agent.setCustomTag(name);
    }

    @ReactMethod
    public void notifyScreenUnload(String name) {
        Agent.setCustomFlag(name);

    }

    @Override
    public void onConfigurationUpdated(Map<String, Object> map) {
        // The configuration map is sent as its toString text, not as a structured map, so JS
        // receives a single string.
        WritableMap params = Arguments.createMap();
        params.putString(EVENT_MESSAGE, map.toString());
        sendEvent(EVENT_CONFIGURATION_UPDATED, params);

    }

    @Override
    public void onSessionExcluded(String reason, Map<String, Object> map) {
        WritableMap params = Arguments.createMap();
        // The message is a two-element array: the reason string first, then the map converted to a
        // native map.
        WritableArray args = Arguments.createArray();
        args.pushString(reason);
        args.pushMap(Arguments.makeNativeMap(map));
        params.putArray(EVENT_MESSAGE, args);
        sendEvent(EVENT_SESSION_EXCLUDED_WITH_REASON, params);
    }

    @Override
    public void onSessionFailed(Throwable throwable) {
        WritableMap params = Arguments.createMap();
        params.putString(EVENT_MESSAGE, throwable.toString());
        sendEvent(EVENT_SESSION_FAILED_WITH_ERROR, params);
    }

    @Override
    public void onSessionInitialized() {
        WritableMap params = Arguments.createMap();
        // The payload repeats the event name as its message.
        params.putString(EVENT_MESSAGE, EVENT_SESSION_INITIALIZED);
        sendEvent(EVENT_SESSION_INITIALIZED, params);
    }

    @Override
    public void onSessionStarted(Map<String, Object> map) {
        // The close callback is registered again on every session start, before the start event is
        // emitted.
        setClseUpdateListener();
        WritableMap params = Arguments.createMap();
        params.putString(EVENT_MESSAGE, map.toString());
        sendEvent(EVENT_SESSION_STARTED_WITH_CONFIGURATION, params);
    }

    @Override
    public void onSessionStopped() {
        WritableMap params = Arguments.createMap();
        params.putString(EVENT_MESSAGE, "Session Stopped");
        sendEvent(EVENT_SESSION_STOPPED, params);

    }

    @Override
    public void onSessionWarning(String message) {
        WritableMap params = Arguments.createMap();
        params.putString(EVENT_MESSAGE, message);
        sendEvent(EVENT_SESSION_WARNING, params);
    }

    @ReactMethod
    public void optIn() {
        // Falls back to CurrentApplication when the React context or its application context is
        // missing; optOut and start use the same lookup.
        Context appContext = null;
        if (reactContext != null) {
            appContext = reactContext.getApplicationContext();
        }
        if (appContext == null) {
            appContext = CurrentApplication.getCurrentApplication();
        }
        Agent.attachContext(appContext);
    }


    @ReactMethod
    public void optOut() {
        Context appContext = null;
        if (reactContext != null) {
            appContext = reactContext.getApplicationContext();
        }
        if (appContext == null) {
            appContext = CurrentApplication.getCurrentApplication();
        }
        Agent.detachContext(appContext);
    }

    @ReactMethod
    public void pauseSession() {
        Agent.pauseSession();
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // JS passes the number of listeners it removed, and that number is subtracted from the
        // counter; once the counter reaches zero, sendEvent drops events.
        listenerCount -= count;
    }

    @ReactMethod
    public void reportEvent(String key, ReadableMap value) {
        try {
            // A null map is passed to Agent as null. Conversion errors, such as an unsupported
            // bridge type, are caught and logged, so JS sees no failure.
            Map<String, Object> finalValue = value != null ? ReactMapConverter.convertReadableMap(value) : null;
            Agent.reportEvent(key, finalValue);
        } catch (Exception e) {
            Log.d(TAG, "Exception when trying to report event");
        }
    }

    @ReactMethod
    public void resumeSession() {
        Agent.resumeSession();
    }

    @ReactMethod
    public void sessionId(Callback onSuccess, Callback onError) {
        // As in generateSessionLink, exactly one callback fires, depending on whether Agent
        // returns a session id.
        String sessionId = Agent.getSessionId();
        if (sessionId != null) {
            onSuccess.invoke(sessionId);
        } else {
            onError.invoke("error retrieving session id");
        }
    }

    @ReactMethod
    public void setClseUpdateListener() {
        // Agent gets a new Consumer on each call. Each value it delivers is emitted as ClseUpdated
        // with the payload {message: {clse: value}}, and a null value is sent as the empty string.
        Agent.setCloseCallback(new Consumer<String>() {
            @Override
            public void accept(String s) {
                WritableMap params = Arguments.createMap();
                WritableMap messageParams = Arguments.createMap();
                if (s == null) s = "";
                messageParams.putString("clse", s);
                params.putMap(EVENT_MESSAGE, messageParams);
                sendEvent(EVENT_CLSE_UPDATED, params);
            }
        });
    }

    @ReactMethod
    public void setViewAsSensitive(final int viewId, final ReadableMap flags) {
        resolveViewAndExecute(viewId, new ViewCallback() {
            @Override
            public void onViewResolved(View view) {
                // Starts from the builder's defaults; each flag changes a setting only when it is
                // present.
                VisibilityFlags.VisibilityFlagsBuilder builder = VisibilityFlags.newBuilder();
                if (flags != null) {
                    if (flags.hasKey("touchMode")) {
                        try {
                            // valueOf needs the exact enum constant name, so a wrong case or an
                            // unknown name is logged and the default touch state is kept.
                            VisibilityFlags.TouchState tm = VisibilityFlags.TouchState.valueOf(flags.getString("touchMode"));
                            builder.setTouchState(tm);
                        } catch (IllegalArgumentException e) {
                            Log.e(TAG, "Failed to parse VisibilityFlags.TouchMode", e);
                        }
                    }

                    // omitAnalytics applies only when the key exists and is true; false and absent
                    // act the same.
                    if (flags.hasKey("omitAnalytics") && flags.getBoolean("omitAnalytics")) {
                        builder.omitAnalytics();
                    }
                }

                VisibilityFlags visibilityFlags = builder.build();
                Log.d(TAG, "visibilityFlags=" + visibilityFlags.maskMode + ", omitAnalytics=" + visibilityFlags.isOmitAnalytics());

                Agent.setViewAsSensitive(view, visibilityFlags);
            }
        });
    }

    @ReactMethod
    public void setViewTag(final int viewId, final String tag) {
        resolveViewAndExecute(viewId, new ViewCallback() {
            @Override
            public void onViewResolved(View view) {
                // Runs on the UI thread after the view resolves and applies the tag through
                // Agent's current session.
                Agent.getCurrentSession().setViewTag(view, tag);
            }
        });
    }

    /**
     * JS passes the arguments in this fixed order. Any exception while building the settings or
     * starting is logged and swallowed, so JS gets no error back.
     */
    @ReactMethod
    public void start(String reportUrl, String appId, boolean unsupportedApi, boolean hybridCompatible,
                      ReadableArray mandatoryUnmaskedScreens, boolean dropReplayInNonRecordedScreens,
                      int dropReplayPercent, String cuid) {
        try {
            StartupSettings.StartupSettingsBuilder startupSettingsBuilder = StartupSettings.StartupSettingsBuilder.create();

            Context appContext = null;
            if (reactContext != null) {
                appContext = reactContext.getApplicationContext();
            }
            if (appContext == null) {
                appContext = CurrentApplication.getCurrentApplication();
            }


            // The activity is whatever getCurrentActivity returns at the moment start is called.
            startupSettingsBuilder
                    .setReportUrl(reportUrl)
                    .setAppId(appId)
                    .setActivity(getCurrentActivity())
                    .setApplicationContext(appContext);

            // Adds the SDK type and framework version after the base settings.
            setPluginParams(startupSettingsBuilder);

            if (cuid != null) {
                startupSettingsBuilder.setCuid(cuid);
            }

            if (unsupportedApi) {
                startupSettingsBuilder.allowUnsupportedApi();
            }

            if (hybridCompatible) {
                startupSettingsBuilder.enableHybridMode();
            }

            // Non-string entries are dropped, and an empty result leaves the builder's default
            // untouched.
            List<String> convertedList = convertArrayToStrList(mandatoryUnmaskedScreens);
            if (!convertedList.isEmpty()) {
                startupSettingsBuilder.setMandatoryUnmaskedScreens(convertedList);
            }

            if (dropReplayInNonRecordedScreens) {
                startupSettingsBuilder.discardAllNativeScreens();
            }

            // The percent is passed through unchanged, with no range check made here.
            startupSettingsBuilder.setDropReplayPercent(dropReplayPercent);

            // The module is registered as the callback before Agent.start, so it is already in
            // place when start runs.
            Agent.setSessionCallback(this);
            Agent.start(startupSettingsBuilder.build());
        } catch (Exception e) {
            Log.e(TAG, "Exception starting Storyboard SDK session recording aborted", e);
        }
    }

    /**
     * Keeps only the String entries, in their original order: ["Home", 3, null, "Cart"] gives
     * ["Home", "Cart"]. A null array throws here, and start catches it.
     */
    public List<String> convertArrayToStrList(ReadableArray readableArray) {
        List<String> presentableScreens = new ArrayList<>();
        for (int i = 0; i < readableArray.size(); i++) {
            if (readableArray.getType(i) == ReadableType.String) {
                presentableScreens.add(readableArray.getString(i));
            }
        }
        return presentableScreens;
    }


    @ReactMethod
    public void startScreen(String screenName) {
        Agent.startScreen(screenName);
    }

    @ReactMethod
    public void startScreenWithDelay(String screenName, int delayMS) {
        try {
            // Exceptions from Agent, such as one for a negative delay as the log text suggests,
            // are logged and not passed to JS.
            Agent.startScreen(screenName, delayMS);
        } catch (Exception e) {
            Log.d(TAG, "Exception when calling start screen with delay, delayMS must be >= 0");
        }
    }

    @ReactMethod
    public void stop() {
        try {
            // Errors while stopping are only logged; JS is not told.
            Agent.stop();
        } catch (Exception e) {
            Log.d(TAG, "Exception when stopping Storyboard SDK");
        }
    }

    @ReactMethod
    public void trackView(final int viewId) {
        resolveViewAndExecute(viewId, new ViewCallback() {
            public void onViewResolved(View view) {
                try {
                    // If the resolved view is a layout wrapping a WebView, the first direct child
                    // that is a WebView is used; deeper descendants are not searched.
                    if (!(view instanceof WebView) && (view instanceof ViewGroup)) {
                        ViewGroup vg = (ViewGroup) view;
                        for (int i = 0; i < vg.getChildCount(); i++) {
                            if (vg.getChildAt(i) instanceof WebView) {
                                view = vg.getChildAt(i);
                                break;
                            }
                        }
                    }


                    // When neither the view nor a direct child is a WebView, this cast throws
                    // ClassCastException. The catch below logs it, and Agent is not called.
                    final WebView webView = (WebView) view;
                    // JavaScript is switched on for the WebView before it is handed to Agent.
                    webView.getSettings().setJavaScriptEnabled(true);

                    Agent.trackView(webView);
                } catch (Exception e) {
                    Log.e(TAG, "Exception when trying to track view " + viewId, e);
                }
            }
        });
    }

    /**
     * resolveViewAndExecute runs this on the UI thread with the resolved view, and only when a
     * view was found.
     */
    interface ViewCallback {
        void onViewResolved(View view);
    }
}
