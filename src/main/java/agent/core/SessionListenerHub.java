package agent.core;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.capture.InterceptorSwitch;
import app.overlay.PluginRegistry;
import config.ConfigNode;
import config.ConfigSource;
import logging.Logger;
import logging.LoggerFactory;
import okhttp3.Interceptor;

/**
 * Joins the OkHttp interceptors handed to the app (InterceptorProvider) to the agent. Each
 * interceptor is an InterceptorSwitch: it captures while a session records, with the registry the
 * agent attached (4 event bus, 11 configuration, 12 feature flags), and only forwards otherwise.
 */
public class SessionListenerHub implements SessionCallback, ConfigSource {

    public static final Logger LOG = LoggerFactory.getLogger(SessionListenerHub.class);
    public static SessionListenerHub instance;

    public final Collection<InterceptorSwitch> switches = new CopyOnWriteArrayList<>();
    public volatile PluginRegistry registry;
    public volatile boolean recording;

    public static synchronized SessionListenerHub getInstance() {
        return instance == null ? (instance = new SessionListenerHub()) : instance;
    }

    /** A new interceptor, capturing at once when a session records. */
    public synchronized Interceptor createInterceptor() {
        PluginRegistry current = registry;
        InterceptorSwitch listener = new InterceptorSwitch(current, recording && current != null);
        switches.add(listener);
        return listener;
    }

    /** The agent's registry, holding the bus the captured events go on. */
    public synchronized void attach(PluginRegistry registry) {
        this.registry = registry;
        if (recording) {
            captureOn();
        }
    }

    public final void captureOn() {
        PluginRegistry current = registry;
        if (current != null) {
            for (InterceptorSwitch listener : switches) {
                listener.setSettings(current);
            }
        }
    }

    @Override
    public synchronized void onSessionStarted(Map<String, Object> artifacts) {
        recording = true;
        captureOn();
    }

    @Override
    public synchronized void onSessionStopped() {
        recording = false;
        for (InterceptorSwitch listener : switches) {
            listener.stop();
        }
    }

    @Override
    public Collection<Integer> getConfigKeys() {
        return ConfigNode.ALL_TYPES;
    }

    /** A configuration loaded during the session reaches the capturing interceptors' filters. */
    @Override
    public void applyConfig(ConfigNode config) {
        for (InterceptorSwitch listener : switches) {
            listener.applyConfig(config);
        }
    }

    @Override
    public void onSessionWarning(String message) {
    }

    @Override
    public void onSessionFailed(Throwable throwable) {
    }

    @Override
    public void onSessionInitialized() {
    }

    @Override
    public void onSessionExcluded(String message, Map<String, Object> exclusionRule) {
    }

    @Override
    public void onConfigurationUpdated(Map<String, Object> properties) {
    }
}
