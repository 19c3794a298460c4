package config;

import android.util.Pair;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A view over a configuration map parsed from JSON. Typed reads return the default when the key is
 * absent; a dotted key ("monitorMetrics.cpu") walks nested maps. Child nodes are never null: an
 * absent child is an empty node, and a present one wraps the same nested map. The version tells
 * where the configuration came from: 0 server, 1 stored or initial, 2 local masking.
 */
public interface ConfigNode extends Iterable<Pair<String, Object>> {

    /**
     * Configuration versions a listener receives (SessionConfigManager.notifyListeners): the server
     * (0) and the stored (1) configuration.
     */
    Collection<Integer> ALL_TYPES = Collections.unmodifiableList(Arrays.asList(0, 1));
    Collection<Integer> CONFIG_IDS = ALL_TYPES;
    Collection<Integer> CONFIG_KEYS = ALL_TYPES;
    Collection<Integer> CONTENT_CAPTURE_FEATURE_IDS = ALL_TYPES;
    Collection<Integer> DEFAULT_CAPABILITIES = ALL_TYPES;
    Collection<Integer> DEFAULT_EVENT_TYPES = ALL_TYPES;
    Collection<Integer> DEFAULT_IDS = ALL_TYPES;
    Collection<Integer> DEFAULT_KEYS = ALL_TYPES;
    Collection<Integer> EVENT_KEYS = ALL_TYPES;
    Collection<Integer> HYBRID_DATA_TYPES = ALL_TYPES;
    Collection<Integer> LIFECYCLE_FEATURE_IDS = ALL_TYPES;
    Collection<Integer> PERFORMANCE_FEATURE_IDS = ALL_TYPES;
    Collection<Integer> SESSION_DATA_TYPES = ALL_TYPES;
    Collection<Integer> STRUGGLE_FEATURE_IDS = ALL_TYPES;
    Collection<Integer> SUPPORTED_ALL = ALL_TYPES;
    Collection<Integer> SUPPORTED_CONFIG_TYPES = ALL_TYPES;
    Collection<Integer> SUPPORTED_CUSTOM = ALL_TYPES;
    Collection<Integer> SUPPORTED_EVENTS = ALL_TYPES;
    Collection<Integer> SUPPORTED_FEATURES = ALL_TYPES;
    Collection<Integer> SUPPORTED_KEYS = ALL_TYPES;

    /** A number default converts a stored number to the default's type. */
    <T> T get(String key, T defaultValue);

    Object get(String key);

    <T> T getValue(String key, T defaultValue);

    <T> T getValue(String key);

    /** The whole backing map. */
    Object getValue();

    <T> T getOrDefault(String key, T defaultValue);

    Object getValueOrDefault(String key, Object defaultValue);

    Object getRaw(String key);

    Boolean getBoolean(String key, Boolean defaultValue);

    Integer getInt(String key, Integer defaultValue);

    int getInteger(String key, int defaultValue);

    Number getNumber(String key, Number defaultValue);

    float getFloatOrDefault(String key, float defaultValue);

    <T> Collection<T> getCollection(String key, Collection<T> defaultValue);

    <T> Collection<T> getCollectionOrDefault(String key, Collection<T> defaultValue);

    <T> List<T> getList(String key, List<T> defaultValue);

    <T> Set<T> getSet(String key, Set<T> defaultValue);

    Set<String> getStringSet(String key, Set<String> defaultValue);

    ConfigNode getNode(String key);

    ConfigNode getChild(String key);

    ConfigNode getSection(String key);

    /** Each map of the list under key as a node; empty when absent. */
    Collection<ConfigNode> getNodes(String key);

    Collection<ConfigNode> getChildren(String key);

    /** The mutable backing map. */
    Map<String, Object> getMap();

    /** The nested map under key, or null. */
    Map<String, Object> getMap(String key);

    /** A read-only view of the backing map. */
    Map<String, Object> asMap();

    /** A shallow copy of the backing map. */
    Map<String, Object> toMap();

    boolean isEmpty();

    int size();

    boolean has(String key);

    boolean contains(String key);

    void put(String key, Object value);

    void remove(String key);

    /**
     * A new node holding this node's values, with keys only the other node has added; nested maps
     * are merged the same way. A null other gives a copy of this node.
     */
    ConfigNode merge(ConfigNode other);

    int getVersion();

    int getId();

    int getName();

    int getEventType();

    int getSource();
}
