/*
 * Extends JSONStringer so that objects are rewritten as they are written: each key() call can drop
 * the entry, take a substitute value from valueMap, or rename the key through keyMap, and the next
 * value() call applies that decision. The two calls share the skipValue, hasOverride and
 * overrideValue flags, so each key() must be followed by its own value() before the next key().
 */
package app.telemetry2;

import java.util.Collection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

public class FilteringJsonStringer extends JSONStringer {


    public final Map<String, Object> valueMap;
    public final Map<String, String> keyMap;
    public final Collection<String> hiddenKeys;

    public FilteringJsonStringer(Map<String, Object> valueMap, Map<String, String> keyMap, Collection<String> hiddenKeys) {
        this.valueMap = valueMap;
        this.keyMap = keyMap;
        this.hiddenKeys = hiddenKeys;
    }

    public boolean hasOverride = false;
    public boolean skipValue = false;
    public Object overrideValue = null;

    @Override
    public JSONStringer key(String name) throws JSONException {
        // A hidden key returns before super.key, so neither its name nor its value reaches the
        // output.
        if (hiddenKeys.contains(name)) {
            skipValue = true;
            return this;
        }

        // The override lookup uses the original name, before any rename from keyMap.
        if (valueMap.containsKey(name)) {
            hasOverride = true;
            overrideValue = valueMap.get(name);
        }

        if (keyMap.containsKey(name)) {
            return super.key(keyMap.get(name));
        }

        return super.key(name);
    }

    @Override
    public JSONStringer value(Object obj) throws JSONException {
        try {
            if (hasOverride)
                obj = overrideValue;

            if (!skipValue)
                return super.value(obj);
            else
                return this;

        } finally {
            skipValue = false;
            hasOverride = false;
            overrideValue = null;
        }
    }
}
