package config;

import java.util.Collection;

/**
 * Listener of configuration loads (SessionConfigManager.addListener).
 */
public interface ConfigSource {

    /** The configuration versions this listener receives. */
    Collection<Integer> getConfigKeys();

    void applyConfig(ConfigNode config);
}
