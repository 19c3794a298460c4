package config;

import java.util.Collections;

import app.telemetry2.ConfigParser;

/**
 * The shared empty configuration. Callers compare against it by identity.
 */
public final class ConfigNodes {

    public static final ConfigNode EMPTY =
            new MapConfigNode(Collections.<String, Object>emptyMap(), 1, ConfigParser.getInstance());

    private ConfigNodes() {
    }

    public static ConfigNode empty() {
        return EMPTY;
    }
}
