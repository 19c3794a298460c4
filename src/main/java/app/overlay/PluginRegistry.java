package app.overlay;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's numbered services (2 activity state, 3 service metadata, 4 event dispatcher, 6
 * Context, 9 UiExecutor, 10 TaskScheduler, 11 ConfigNode, 12 FeatureFlags, 13 DeviceInfo, 22
 * DeviceIdStore, ...). The composition root fills plugins; components read them by id.
 */
public class PluginRegistry {

    public final Map<Integer, Object> plugins = new ConcurrentHashMap<>();

    /** The service under id, or null. */
    public Object getPlugin(int id) {
        return plugins.get(id);
    }
}
