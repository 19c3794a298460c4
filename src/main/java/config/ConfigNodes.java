package config;

import java.util.HashMap;

/**
 * The shared empty configuration (minimal form).
 */
public final class ConfigNodes {

    private static final ConfigNode EMPTY = new MapConfigNode(new HashMap<>(), 0, null);

    private ConfigNodes() {
    }

    public static ConfigNode empty() {
        return EMPTY;
    }
}
