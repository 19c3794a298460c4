package config;

import java.util.Collection;

/**
 * A listener of configuration changes (minimal form).
 */
public interface ConfigSource {

    Collection<Integer> getConfigKeys();

    void applyConfig(ConfigNode config);
}
