package app.report;

import android.content.Context;

import app.overlay.PluginRegistry;
import config.ChallengeKeySource;
import config.ConfigNode;

/**
 * Builds the report server's client.
 */
public final class UploadUtils {

    private UploadUtils() {
    }

    /**
     * A client for the agent metadata's report URL. The challenge key comes from the current
     * configuration (plugin 11) and the Context (plugin 6) when the registry holds them.
     */
    public static HttpUploadClient createUploaderFromServices(Request.Data data, PluginRegistry services) {
        ConfigNode config = (ConfigNode) services.getPlugin(11);
        Context context = (Context) services.getPlugin(6);
        return new HttpUploadClient(data, config != null ? new ChallengeKeySource(config, context, data) : null);
    }
}
