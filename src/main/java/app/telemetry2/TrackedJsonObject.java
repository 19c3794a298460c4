/*
 * Subclass of JSONObject that records every key it is given in its own keys set and serializes
 * through FilteringJsonStringer, so output can hide keys, rename them through aliases, and
 * substitute values from the values map. Each put overload and putEscaped add the name to keys
 * before storing. writeTo walks that set and writes NULL for any key no longer present in the
 * superclass. Source maps are sanitized into JSON-compatible values first, and putEscaped masks
 * slashes with a marker that toString turns back into slashes.
 */
package app.telemetry2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class TrackedJsonObject extends JSONObject {

    public final Map<String, String> aliases;
    public final Map<String, Object> values;
    public final Collection<String> hiddenKeys;
    /**
     * A HashSet, so output order is unspecified; since nothing removes names, a key removed from
     * the object stays here and is written as null.
     */
    public final Collection<String> keys;

    /**
     * This form does no filtering: values, aliases and hidden keys are all empty.
     */
    public TrackedJsonObject() {
        keys = new HashSet<>();
        values = Collections.emptyMap();
        aliases = Collections.emptyMap();
        hiddenKeys = Collections.emptyList();
    }

    public TrackedJsonObject(Map<String, Object> values, Map<String, String> aliases, Collection<String> hiddenKeys) {
        this.keys = new HashSet<>();
        this.values = values;
        this.aliases = aliases;
        this.hiddenKeys = hiddenKeys;
    }

    public TrackedJsonObject(Map<String, Object> source, Map<String, Object> values, Map<String, String> aliases, Collection<String> hiddenKeys) {
        // The source is sanitized before the superclass copies it, and keys starts as a copy of
        // the source's key set, so writeTo emits each source key and later puts can add to it.
        super(sanitizeMap(source));
        this.keys = new HashSet<>(source.keySet());
        this.values = values;
        this.aliases = aliases;
        this.hiddenKeys = hiddenKeys;
    }

    /**
     * Passes strings, booleans and boxed numbers and chars through, turns enums into their names,
     * and recurses into collections and maps. Anything else, null included, becomes
     * JSONObject.NULL. Example: an enum constant RED becomes the string RED.
     */
    public static Object sanitize(Object value) {
        if (value instanceof String
                || value instanceof Boolean
                || value instanceof Integer
                || value instanceof Double
                || value instanceof Long
                || value instanceof Byte
                || value instanceof Character
                || value instanceof Float
                || value instanceof Short) {
            return value;
        } else if (value instanceof Enum) {
            return ((Enum) value).name();
        } else if (value instanceof Collection) {
            return sanitizeList((Collection) value);
        } else if (value instanceof Map) {
            return sanitizeMap((Map) value);
        }
        return NULL;
    }

    /**
     * Builds a new list in the input's iteration order, whatever the input collection type.
     */
    public static Collection<Object> sanitizeList(Collection input) {
        List<Object> values = new ArrayList<>();
        for (Object value : input) {
            values.add(sanitize(value));
        }
        return values;
    }

    /**
     * Throws IllegalArgumentException at the first key that is not a String, a null key included.
     */
    public static Map<String, Object> sanitizeMap(Map input) {
        Map<String, Object> result = new HashMap<>();
        for (Object obj : input.entrySet()) {
            Map.Entry entry = (Map.Entry) obj;
            String key = (entry.getKey() instanceof String) ? (String) entry.getKey() : null;
            if (key == null) {
                throw new IllegalArgumentException("Only maps with String key are supported");
            }
            result.put(key, sanitize(entry.getValue()));
        }
        return result;
    }

    /**
     * A nested object becomes a TrackedJsonObject only when its key is in expandKeys, and the test
     * repeats at every depth; other nested objects are stored as given. The copy does no
     * filtering.
     */
    public static TrackedJsonObject fromJsonObject(JSONObject obj, Collection<String> expandKeys) throws JSONException {
        Iterator<String> keys = obj.keys();
        TrackedJsonObject json = new TrackedJsonObject();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = obj.get(key);
            if (value instanceof JSONObject && expandKeys.contains(key)) {
                value = fromJsonObject((JSONObject) value, expandKeys);
            }
            json.put(key, value);
        }
        return json;
    }

    /**
     * JSONStringer writes / as \/, so the marker keeps the slash out of escaping until toString
     * swaps it back.
     */
    public JSONObject putEscaped(String name, String value) throws JSONException {
        this.keys.add(name);
        // slashes are masked here and restored in toString()
        if (value != null) {
            value = value.replace("/", "@@REPLACE_ME@@");
        }
        return super.put(name, value);
    }

    /**
     * Drives the stringer key by key; with a FilteringJsonStringer, each key() decision applies to
     * the value() call right after it.
     */
    public final void writeTo(JSONStringer stringer) throws JSONException {
        stringer.object();
        for (String key : keys) {
            stringer.key(key).value(has(key) ? get(key) : NULL);
        }
        stringer.endObject();
    }

    /**
     * Every put overload records the name before delegating, so writeTo includes the key.
     */
    @Override
    public JSONObject put(String name, double value) throws JSONException {
        keys.add(name);
        return super.put(name, value);
    }

    @Override
    public JSONObject put(String name, int value) throws JSONException {
        keys.add(name);
        return super.put(name, value);
    }

    @Override
    public JSONObject put(String name, long value) throws JSONException {
        keys.add(name);
        return super.put(name, value);
    }

    @Override
    public JSONObject put(String name, Object value) throws JSONException {
        keys.add(name);
        return super.put(name, value);
    }

    @Override
    public JSONObject put(String name, boolean value) throws JSONException {
        keys.add(name);
        return super.put(name, value);
    }

    @Override
    public String toString() {
        try {
            // A fresh stringer per call keeps the filter flags from carrying over between
            // serializations.
            FilteringJsonStringer stringer = new FilteringJsonStringer(values, aliases, hiddenKeys);
            writeTo(stringer);
            String str = stringer.toString();
            // The contains check skips the replace pass when no escaped value was written.
            if (str.contains("@@REPLACE_ME@@"))
                return str.replace("@@REPLACE_ME@@", "/");
            return str;
        } catch (JSONException e) {
            // A serialization failure gives null rather than partial text.
            return null;
        }
    }
}
