package config;

import java.util.Collection;
import java.util.Map;

/**
 * A node of the SDK configuration (minimal form: the members the store and SessionConfigManager use).
 */
public interface ConfigNode {

    boolean isEmpty();

    ConfigNode getNode(String key);

    Map<String, Object> getMap();

    <T> Collection<T> getCollection(String key, Collection<T> defaultValue);

    int getInteger(String key, int defaultValue);

    String getValue(String key);

    int getVersion();

    ConfigNode merge(ConfigNode other);
}
