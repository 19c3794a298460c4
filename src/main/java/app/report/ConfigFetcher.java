package app.report;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import logging.Logger;
import logging.LoggerFactory;

/**
 * Fetches the application's configuration from the report server on its own thread, and answers
 * the callback there.
 */
public class ConfigFetcher {

    public static final Logger LOG = LoggerFactory.getLogger(ConfigFetcher.class);

    public final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "ConfigFetcher"));

    public interface FetchCallback {
        /** The configuration JSON on success; else why it failed (e.g. "Network is unreachable"). */
        void onResult(boolean success, String config);

        /** The fetch could not be made. */
        void onError(Throwable e);
    }

    public void fetchConfig(FetchCallback callback, HttpUploadClient client) {
        executor.execute(() -> {
            String config;
            try {
                config = client.fetchConfiguration();
            } catch (IOException e) {
                LOG.log('w', "configuration fetch failed: %s", e.getMessage());
                callback.onResult(false, e.getMessage());
                return;
            } catch (RuntimeException e) {
                callback.onError(e);
                return;
            }
            callback.onResult(true, config);
        });
    }
}
