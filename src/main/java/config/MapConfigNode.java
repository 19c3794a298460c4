package config;

import org.json.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import app.telemetry2.ConfigParser;

/**
 * A configuration node over a map of values (minimal form).
 */
public class MapConfigNode implements ConfigNode {

    public final Map<String, Object> map;
    public final int version;
    public final ConfigParser parser;

    public MapConfigNode(Map<String, Object> map, int version, ConfigParser parser) {
        this.map = map;
        this.version = version;
        this.parser = parser;
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    @SuppressWarnings("unchecked")
    public ConfigNode getNode(String key) {
        Object value = map.get(key);
        return new MapConfigNode(value instanceof Map ? (Map<String, Object>) value : new HashMap<>(), version, parser);
    }

    @Override
    public Map<String, Object> getMap() {
        return map;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Collection<T> getCollection(String key, Collection<T> defaultValue) {
        Object value = map.get(key);
        return value instanceof Collection ? (Collection<T>) value : defaultValue;
    }

    @Override
    public int getInteger(String key, int defaultValue) {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    @Override
    public String getValue(String key) {
        Object value = map.get(key);
        return value != null ? value.toString() : null;
    }

    @Override
    public int getVersion() {
        return version;
    }

    /**
     * A new node with this node's values, overridden by the other node's top-level values.
     */
    @Override
    public ConfigNode merge(ConfigNode other) {
        Map<String, Object> merged = new HashMap<>(map);
        if (other != null) {
            merged.putAll(other.getMap());
        }
        return new MapConfigNode(merged, version, parser);
    }

    @Override
    public String toString() {
        return new JSONObject(map).toString();
    }
}
