package config;

import android.util.Pair;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.telemetry2.ConfigParser;

/**
 * ConfigNode over a Map<String, Object> as JsonUtils.toMap gives it: nested objects are maps, arrays
 * are lists. The map is wrapped, not copied, so edits through getMap() show in the node.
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

    /** The value under key, or along a dotted path of nested maps when the key itself is absent. */
    @SuppressWarnings("unchecked")
    public final Object lookup(String key) {
        if (key == null) {
            return null;
        }
        Object value = map.get(key);
        if (value != null || map.containsKey(key) || key.indexOf('.') < 0) {
            return value;
        }
        Object current = map;
        for (String part : key.split("\\.")) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<String, Object>) current).get(part);
        }
        return current;
    }

    /**
     * A stored number is converted to the default's number type, so getValue("x", 700L) gives a
     * Long for a JSON integer. Any other mismatch is left to the caller's cast.
     */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, T defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (defaultValue instanceof Number && value instanceof Number && defaultValue.getClass() != value.getClass()) {
            Number number = (Number) value;
            if (defaultValue instanceof Long) {
                value = number.longValue();
            } else if (defaultValue instanceof Integer) {
                value = number.intValue();
            } else if (defaultValue instanceof Double) {
                value = number.doubleValue();
            } else if (defaultValue instanceof Float) {
                value = number.floatValue();
            } else if (defaultValue instanceof Short) {
                value = number.shortValue();
            } else if (defaultValue instanceof Byte) {
                value = number.byteValue();
            }
        }
        return (T) value;
    }

    @Override
    public <T> T get(String key, T defaultValue) {
        return convert(lookup(key), defaultValue);
    }

    @Override
    public Object get(String key) {
        return lookup(key);
    }

    @Override
    public <T> T getValue(String key, T defaultValue) {
        return get(key, defaultValue);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getValue(String key) {
        return (T) lookup(key);
    }

    @Override
    public Object getValue() {
        return map;
    }

    @Override
    public <T> T getOrDefault(String key, T defaultValue) {
        return get(key, defaultValue);
    }

    @Override
    public Object getValueOrDefault(String key, Object defaultValue) {
        return get(key, defaultValue);
    }

    @Override
    public Object getRaw(String key) {
        return lookup(key);
    }

    @Override
    public Boolean getBoolean(String key, Boolean defaultValue) {
        return get(key, defaultValue);
    }

    @Override
    public Integer getInt(String key, Integer defaultValue) {
        return get(key, defaultValue);
    }

    @Override
    public int getInteger(String key, int defaultValue) {
        return get(key, defaultValue);
    }

    @Override
    public Number getNumber(String key, Number defaultValue) {
        return get(key, defaultValue);
    }

    @Override
    public float getFloatOrDefault(String key, float defaultValue) {
        return get(key, defaultValue);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Collection<T> getCollection(String key, Collection<T> defaultValue) {
        Object value = lookup(key);
        return value instanceof Collection ? (Collection<T>) value : defaultValue;
    }

    @Override
    public <T> Collection<T> getCollectionOrDefault(String key, Collection<T> defaultValue) {
        return getCollection(key, defaultValue);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> List<T> getList(String key, List<T> defaultValue) {
        Object value = lookup(key);
        if (value instanceof List) {
            return (List<T>) value;
        }
        return value instanceof Collection ? new ArrayList<>((Collection<T>) value) : defaultValue;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Set<T> getSet(String key, Set<T> defaultValue) {
        Object value = lookup(key);
        if (value instanceof Set) {
            return (Set<T>) value;
        }
        return value instanceof Collection ? new LinkedHashSet<>((Collection<T>) value) : defaultValue;
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        return getSet(key, defaultValue);
    }

    @Override
    @SuppressWarnings("unchecked")
    public ConfigNode getNode(String key) {
        Object value = lookup(key);
        Map<String, Object> child = value instanceof Map ? (Map<String, Object>) value : new HashMap<String, Object>();
        return new MapConfigNode(child, version, parser);
    }

    @Override
    public ConfigNode getChild(String key) {
        return getNode(key);
    }

    @Override
    public ConfigNode getSection(String key) {
        return getNode(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<ConfigNode> getNodes(String key) {
        List<ConfigNode> nodes = new ArrayList<>();
        for (Object item : getCollection(key, Collections.emptyList())) {
            if (item instanceof Map) {
                nodes.add(new MapConfigNode((Map<String, Object>) item, version, parser));
            }
        }
        return nodes;
    }

    @Override
    public Collection<ConfigNode> getChildren(String key) {
        return getNodes(key);
    }

    @Override
    public Map<String, Object> getMap() {
        return map;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getMap(String key) {
        Object value = lookup(key);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    @Override
    public Map<String, Object> asMap() {
        return Collections.unmodifiableMap(map);
    }

    @Override
    public Map<String, Object> toMap() {
        return new HashMap<>(map);
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean has(String key) {
        return lookup(key) != null;
    }

    @Override
    public boolean contains(String key) {
        return has(key);
    }

    @Override
    public void put(String key, Object value) {
        map.put(key, value);
    }

    @Override
    public void remove(String key) {
        map.remove(key);
    }

    @Override
    public ConfigNode merge(ConfigNode other) {
        Map<String, Object> merged = other == null ? new HashMap<>(map) : mergeMaps(map, other.getMap());
        return new MapConfigNode(merged, version, parser);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> mergeMaps(Map<String, Object> first, Map<String, Object> second) {
        Map<String, Object> merged = new HashMap<>(second);
        for (Map.Entry<String, Object> entry : first.entrySet()) {
            Object mine = entry.getValue();
            Object theirs = merged.get(entry.getKey());
            if (mine instanceof Map && theirs instanceof Map) {
                mine = mergeMaps((Map<String, Object>) mine, (Map<String, Object>) theirs);
            }
            merged.put(entry.getKey(), mine);
        }
        return merged;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public int getId() {
        return version;
    }

    @Override
    public int getName() {
        return version;
    }

    @Override
    public int getEventType() {
        return version;
    }

    @Override
    public int getSource() {
        return version;
    }

    @Override
    public Iterator<Pair<String, Object>> iterator() {
        List<Pair<String, Object>> entries = new ArrayList<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            entries.add(new Pair<>(entry.getKey(), entry.getValue()));
        }
        return entries.iterator();
    }

    /** The configuration as JSON text. */
    @Override
    public String toString() {
        return new JSONObject(map).toString();
    }
}
