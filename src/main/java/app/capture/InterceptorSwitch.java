/*
 * Acts as an OkHttp interceptor whose behaviour can be swapped at runtime: every intercept call
 * goes to the current delegate. The delegate is an HttpEventInterceptor built from the plugin
 * registry when capture is enabled, and an ElementFilter otherwise. setSettings rebuilds the
 * capturing delegate, stop swaps in an ElementFilter, and start does nothing.
 */
package app.capture;

import config.ConfigNode;
import config.FeatureFlags;
import app.events2.EventDispatcher;
import logging.Logger;
import logging.LoggerFactory;
import app.monitor.ManagedComponent;
import app.overlay.PluginRegistry;
import java.io.IOException;
import okhttp3.Interceptor;
import okhttp3.Response;

public class InterceptorSwitch implements Interceptor, ManagedComponent {

    public static Logger LOG = LoggerFactory.getLogger(InterceptorSwitch.class);

    /**
     * The whole delegate is replaced by setSettings and stop; only applyConfig changes a delegate
     * in place.
     */
    public Interceptor delegate;

    public InterceptorSwitch(PluginRegistry registry, boolean captureEnabled) {
        if (captureEnabled) {
            delegate = createInterceptor(registry);
        } else {
            delegate = new ElementFilter();
        }
    }

    @Override
    public void setSettings(PluginRegistry registry) {
        this.delegate = createInterceptor(registry);
    }

    public void applyConfig(ConfigNode configuration) {
        // Configuration reaches only a capturing delegate; with an ElementFilter in place this
        // does nothing.
        if (delegate instanceof HttpEventInterceptor) {
            ((HttpEventInterceptor) delegate).applyConfig(configuration);
        }
    }

    @Override
    public void start() {
        //no op
    }

    public final Interceptor createInterceptor(PluginRegistry registry) {
        // The dispatcher, configuration and feature flags are fetched from the registry by fixed
        // ids and cast; a plugin of another type at one of those ids fails here with a
        // ClassCastException.
        EventDispatcher eventDispatcher = (EventDispatcher) registry.getPlugin(4);
        ConfigNode configNode = (ConfigNode) registry.getPlugin(11);
        FeatureFlags featureFlags = (FeatureFlags) registry.getPlugin(12);
        return new HttpEventInterceptor(eventDispatcher, configNode, featureFlags);
    }

    @Override
    public void stop() {
        this.delegate = new ElementFilter();
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        return delegate.intercept(chain);
    }
}
