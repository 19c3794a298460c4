/*
 * Links the app's WebViews to the native session. As a view filter, matches accepts a WebView only
 * after the remote-config, JavaScript and hybrid-mode checks pass; it then installs the JsBridge
 * and keeps a weak reference to the view. setSettings fills the bridge from plugins and startup
 * meta values and tells every registered page to invalidate its session. applyConfig switches
 * recording on or off from remote config. Page scripts read the bridge through getContext, which
 * returns the session context as JSON.
 */
package agent.core;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.lang.String.format;

import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.monitor.ConfigErrorListener;
import app.monitor.ManagedComponent;
import app.overlay.PluginRegistry;
import app.report.ConfigSource;
import app.report.EventManager;
import device.DeviceIdStore;
import errors.AgentException;
import logging.Logger;
import logging.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;
import config.ConfigNode;
import view.helpers.ViewFilter;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * hybrid webView broker that enables sharing of session information
 * from the native layer to the web layer.
 */
public class HybridWebViewBridge implements ManagedComponent, ViewFilter, ConfigErrorListener {

    public final static Logger LOG = LoggerFactory.getLogger(HybridWebViewBridge.class);

    @Override
    public boolean matches(View view) throws AgentException {
        // A view that is not a WebView returns false quietly, while a WebView that fails any later
        // check throws instead of returning false.
        if (!(view instanceof WebView)) {
            return false;
        }

        WebView webView = (WebView) view;

        if (this.hybridDisabled) {
            LOG.log('i', "Hybrid mode is disabled from remote configuration");
            throw new AgentException("Hybrid mode is disabled from remote configuration tracking WebView failed!");
        }

        WebSettings webSettings = webView.getSettings();

        if ((webSettings == null) || !webSettings.getJavaScriptEnabled()) {
            throw new AgentException("Please enable JavaScript. etc: webView.getSettings().setJavaScriptEnabled(true)");
        }

        // hybridMode is only assigned in setSettings, so setSettings must run before the first
        // WebView is matched.
        if (!hybridMode) {
            throw new IllegalStateException("Please set hybridMode() in the StartupSettings");
        }

        // add java script bridge
        webView.addJavascriptInterface(jsBridge, "glassboxMobileBridge");
        registerWebView(webView);
        return true;
    }

    /**
     * Entries are keyed by hashCode and added only once, so a later WebView with the same hash is
     * not stored. The weak reference lets a destroyed WebView be collected.
     */
    public final void registerWebView(WebView webView) {
        if (!webViews.containsKey(webView.hashCode())) {
            webViews.put(webView.hashCode(), new WeakReference<>(webView));
        }
    }

    @Override
    public void setSettings(PluginRegistry registry) {
        DeviceIdStore deviceIdStore = (DeviceIdStore) registry.getPlugin(22);
        EventManager.RequestData data = (EventManager.RequestData) registry.getPlugin(26);
        ConfigSource startupSettings = (ConfigSource) registry.getPlugin(3);
        // The bridge takes the visitor id from the device id store as its session id. The CUID
        // gets a trailing slash so it can be joined straight into the report path.
        hybridMode = startupSettings.getMetaValueOrDefault("isHybridMode", FALSE);
        Boolean monitorSession = startupSettings.getMetaValueOrDefault("monitorSession", FALSE);
        Boolean domRecordingEnabled = startupSettings.getMetaValueOrDefault("domRecordingEnabled", FALSE);
        String appId = (String) startupSettings.getMetaValue("appid");
        String cuid = appendSlash((String) startupSettings.getMetaValue("CUID"));
        jsBridge.update(appId, cuid, deviceIdStore.getVisitorId(), data, monitorSession, domRecordingEnabled);
        // Pages already registered hold the old context, so each one is told to invalidate its
        // session once the bridge holds the new values.
        invalidateWebViews();
    }

    public final String appendSlash(String cuid) {
        // "abcd" gives "abcd/", while null or "" gives "", so the report path never gets an empty
        // segment.
        return ((cuid != null) && (!cuid.isEmpty())) ? cuid.concat("/") : "";
    }

    @Override
    public void start() {
    }

    public boolean isHybridMode() {
        return hybridMode;
    }

    @Override
    public void stop() {
    }

    public static void invalidateSession(WebView webView) {
        if (webView != null) {
            // Optional chaining keeps the call harmless on pages where the detector object is not
            // defined, and the null callback discards the result.
            webView.evaluateJavascript("_detector?.invalidateSession();", null);
        }
    }

    /**
     * Mutable state read by page JavaScript. update replaces all six fields together, while the
     * enable and disable helpers change only the recording flags and, on disable, the session id.
     */
    public static class JsBridge {
        public String cuidPath;
        public String appId;
        public String sessionId;
        public EventManager.RequestData metadata;
        public boolean recordingEnabled;
        public boolean domRecordEnabled;

        @JavascriptInterface
        public String getContext() {

            String clickstreamCtx = buildJsContext();
            getLogger().log('d', "On Creation of hybrid jsContext %s", clickstreamCtx);
            return clickstreamCtx;
        }

        public final String buildJsContext() {
            try {
                JSONObject jsContext = new JSONObject();
                // While recording is off, the page gets a fixed all-ones session id instead of the
                // real one.
                jsContext.put("sessionId", recordingEnabled ? sessionId : "11111111-1111-1111-1111-111111111111");

                // clse and rto are added only when non-empty, so the page sees missing keys rather
                // than empty strings.
                if (metadata != null) {
                    String clse = metadata.getToken();
                    String userAgent = metadata.getUserAgent();

                    if (!TextUtils.isEmpty(clse)) {
                        jsContext.put("clse", clse);
                    }

                    if (!TextUtils.isEmpty(userAgent)) {
                        jsContext.put("rto", userAgent);
                    }
                }

                JSONObject config = new JSONObject();
                config.put("recordingEnabled", recordingEnabled);
                config.put("domRecordEnabled", domRecordEnabled);
                // With cuidPath "abcd/" the URI starts "/abcd/thickclient/report/" followed by the
                // app id. With no CUID it starts "/thickclient/report/".
                config.put("mobileReportURI", format("/%sthickclient/report/%s/glassbox", cuidPath, appId));

                jsContext.put("config", config);
                // Every backslash is stripped from the serialized JSON, so escaped slashes in the
                // URI reach the page as plain slashes.
                return jsContext.toString().replace("\\", "");
            } catch (JSONException e) {
                getLogger().logException('e', "failed to build jsContext", e);
                // On a JSON failure, getContext hands null to the page.
                return null;
            }
        }

        public void update(String appId, String cuidPath, String sessionId,
                           EventManager.RequestData metadata, boolean recordingEnabled, boolean domRecordEnabled) {
            this.appId = appId;
            this.cuidPath = cuidPath;
            this.sessionId = sessionId;
            this.metadata = metadata;
            this.recordingEnabled = recordingEnabled;
            this.domRecordEnabled = domRecordEnabled;
        }

        public void enableRecording(boolean domRecordEnabled) {
            update(appId, cuidPath, sessionId, metadata, true, domRecordEnabled);
        }

        public void disableRecording() {
            // Turning recording off also swaps in the fixed session id and turns DOM recording
            // off.
            update(appId, cuidPath, "11111111-1111-1111-1111-111111111111", metadata, false, false);
        }
    }

    public final JsBridge jsBridge = new JsBridge();
    public Boolean hybridMode;
    public boolean hybridDisabled = false;

    public static Logger getLogger() {
        return LOG;
    }

    public final Map<Integer, WeakReference<WebView>> webViews = Collections.synchronizedMap(new HashMap<>());

    /**
     * The keys are copied first so entries can be removed while looping. Only keys mapped to null
     * are dropped. A reference whose WebView was collected stays, and invalidateSession ignores
     * its null.
     */
    public final void invalidateWebViews() {
        Integer[] array = new Integer[webViews.keySet().size()];
        Set<Integer> keys = webViews.keySet();
        Integer[] toArray = keys.toArray(array);

        //Clean out old webViews in the map
        for (Integer key : toArray) {
            if (webViews.get(key) == null) {
                webViews.remove(key);
            }
        }

        for (WeakReference<WebView> reference : webViews.values()) {
            invalidateSession(reference.get());
        }
    }

    @Override
    public boolean isEligible(View view) {
        return (view instanceof WebView);
    }

    /**
     * Counts every stored entry, including references whose WebView has been collected.
     */
    public int webViewCount() {
        return webViews.size();
    }

    @Override
    public Collection<Integer> getConfigKeys() {
        return ConfigNode.HYBRID_DATA_TYPES;
    }

    @Override
    public void onConfigError(Throwable throwable) {

    }

    @Override
    public void applyConfig(ConfigNode configNode) {
        // monitorSession decides whether recording is on. When it is on, takeSnapshot (default
        // true) sets DOM recording. disableHybridMode only takes effect at the next matches call.
        hybridDisabled = configNode.getBoolean("disableHybridMode", FALSE);
        if (!configNode.getBoolean("monitorSession", FALSE)) {
            jsBridge.disableRecording();
        } else {
            jsBridge.enableRecording(configNode.getBoolean("takeSnapshot", TRUE));
        }
    }
}
