/*
 * Helpers around org.json: getters that log and fall back instead of throwing, path lookup in raw
 * JSON text, and recursive conversion of JSONObject and JSONArray trees into plain Maps and Lists.
 * Converters turn Android Rect, Point and color ints into small JSON objects. jsonObjectToMap and
 * jsonArrayToList call each other to walk nested structures, and parseNestedJson uses them to
 * replace string values holding JSON with parsed maps or lists. Serialization of attribute maps is
 * handed to TrackedJsonObject, which drops hidden keys.
 */
package app.telemetry2;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;
import logging.LoggerFactory;

public class JsonUtils {

    public static final Logger log = LoggerFactory.getLogger(JsonUtils.class);

    /**
     * Returns defaultValue, after logging, when the key is missing or its value cannot be coerced
     * to an int.
     */
    public static int safeGetInt(JSONObject object, String key, int defaultValue) {
        try {
            return object.getInt(key);
        } catch (JSONException e) {
            log.log('e', "JsonUtils.safeGetInt exception %s for object : %s; key :%s; defaultValue %s", e.getMessage(), object, key, defaultValue);
            return defaultValue;
        }
    }

    /**
     * Gives the literal string NULL in place of a null reference; any other value is returned
     * unchanged.
     */
    public static Object nullToString(Object value) {
        return value != null ? value : "NULL";
    }

    /**
     * Treats every path element but the last as a nested object name and reads the last as a
     * string. Example: path (a, b) on {"a":{"b":5}} yields "5". A missing intermediate object ends
     * the walk with null, while a missing final key gives optString's empty string.
     */
    public static String getStringByPath(String rawJson, String... path) {
        if (!TextUtils.isEmpty(rawJson) && path != null) {
            try {
                JSONObject resultObj = new JSONObject(rawJson);
                for (int i = 0; i < path.length - 1; i++) {
                    String subPath = path[i];
                    if (resultObj != null) {
                        resultObj = resultObj.optJSONObject(subPath);
                    } else {
                        break;
                    }
                }
                if (resultObj != null) {
                    return resultObj.optString(path[path.length - 1]);
                }
            } catch (JSONException e) {
                // Malformed rawJson ends up here, and the method then returns null.
                log.log('e', "Json exception while parsing json string for [%s] property path", TextUtils.join(" > ", path), e);
            }
        }
        return null;
    }

    /**
     * Entries with the hidden keys are left out of the output.
     */
    public static String toJsonString(Map<String, Object> attributes, final Collection<String> hiddenKeys) {
        // The attributes are sanitized into JSON-compatible values, and with empty override and
        // alias maps only the hidden-key filter changes the output.
        return new TrackedJsonObject(attributes, Collections.emptyMap(), Collections.emptyMap(), hiddenKeys).toString();
    }

    /**
     * Recurses into nested arrays and objects, so the result holds only Lists, Maps and leaf
     * values; JSONObject.NULL entries are kept as they are.
     */
    public static List<Object> jsonArrayToList(JSONArray jsonArray) throws JSONException {
        List<Object> result = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            Object val = jsonArray.get(i);

            if (val instanceof JSONArray) {
                val = jsonArrayToList((JSONArray) val);
            } else if (val instanceof JSONObject) {
                val = jsonObjectToMap((JSONObject) val);
            }
            result.add(val);
        }

        return result;
    }

    /**
     * Throws JSONException when the text is not a JSON object.
     */
    public static Map<String, Object> toMap(String jsonString) throws JSONException {
        return jsonObjectToMap(new JSONObject(jsonString));
    }

    /**
     * A null collection gives null rather than an empty array.
     */
    public static JSONArray rectsToJson(Collection<Rect> rects) {
        if (rects == null)
            return null;
        JSONArray coordinatesList = new JSONArray();
        for (Rect rect : rects) {
            coordinatesList.put(rectToJson(rect));
        }
        return coordinatesList;
    }

    public static JSONObject pointToJson(Point point) {
        JSONObject pointJson = new JSONObject();
        try {
            pointJson.put("x", point.x);
            pointJson.put("y", point.y);
        } catch (JSONException e) {
            log.logException('e', "Failed creating json point object", e);
        }
        return pointJson;
    }

    /**
     * Encodes the rectangle as its top-left corner plus size. Example: Rect(10, 20, 110, 70) gives
     * x 10, y 20, w 100, h 50.
     */
    public static JSONObject rectToJson(Rect rect) {
        if (rect == null)
            return null;

        JSONObject rectJson = new JSONObject();
        try {
            rectJson.put("x", rect.left);
            rectJson.put("y", rect.top);
            rectJson.put("h", rect.height());
            rectJson.put("w", rect.width());
            return rectJson;
        } catch (JSONException e) {
            log.logException('e', "Failed creating json point object", e);
            return null;
        }
    }

    /**
     * Splits the packed ARGB int into 0–255 r, g and b channels and an alpha scaled to 0–1.
     * Example: alpha 255 becomes 1.0 and alpha 128 about 0.502.
     */
    public static JSONObject colorToJson(Integer color) {
        if (color == null)
            return null;

        JSONObject colorJson = new JSONObject();
        try {
            colorJson.put("r", Color.red(color));
            colorJson.put("g", Color.green(color));
            colorJson.put("b", Color.blue(color));
            colorJson.put("a", Color.alpha(color) / 255F);
        } catch (JSONException e) {
            log.logException('e', "Failed creating json point object", e);
        }
        return colorJson;
    }

    /**
     * Deep-copies by serializing and reparsing; if that throws, the same instance is returned, so
     * the result may share state with the input.
     */
    public static JSONObject copyJson(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (Exception e) {
            return json;
        }
    }

    /**
     * Replaces, in place, each string value starting with { or [ by its parsed Map or List;
     * strings that fail to parse stay unchanged. The loop only overwrites values of keys already
     * present.
     */
    public static void parseNestedJson(Map<String, Object> values) {
        for (String key : values.keySet()) {
            Object value = values.get(key);
            if (value instanceof String) {
                try {
                    final String strVal = (String) value;
                    if (strVal.startsWith("{"))
                        parseObjectValue(values, key);
                    else if (strVal.startsWith("["))
                        parseArrayValue(values, key);
                } catch (JSONException ignored) {
                    // nothing to do
                }
            }
        }
    }

    /**
     * Expects the value at key to be a String holding a JSON array; any other text throws
     * JSONException to the caller.
     */
    public static void parseArrayValue(Map<String, Object> values, String key) throws JSONException {
        values.put(key, jsonArrayToList(new JSONArray((String) values.get(key))));
    }

    /**
     * Null keys or values are skipped without logging; put failures such as non-finite doubles are
     * logged, not thrown.
     */
    public static void safePut(JSONObject json, String key, Object value) {
        if (key != null && value != null) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                log.logException('e', "Failed insert value %s for key %s to object %s", e, value, key, json);
            }
        }
    }

    /**
     * Same guard as safePut, but it stores through putEscaped so that slashes in value survive
     * until TrackedJsonObject.toString restores them.
     */
    public static void putEscapedSafe(TrackedJsonObject json, String key, String value) {
        if (key != null && value != null) {
            try {
                json.putEscaped(key, value);
            } catch (JSONException e) {
                log.logException('e', "Failed insert value %s for key %s to object %s", e, value, key, json);
            }
        }
    }

    /**
     * Collects the entries into a HashMap, so the object's key order is not kept.
     */
    public static Map<String, Object> jsonObjectToMap(JSONObject jsonObject) throws JSONException {
        Map<String, Object> result = new HashMap<>();

        Iterator<String> iter = jsonObject.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Object val = jsonObject.get(key);

            if (val instanceof JSONArray) {
                val = jsonArrayToList((JSONArray) val);
            } else if (val instanceof JSONObject) {
                val = jsonObjectToMap((JSONObject) val);
            }

            result.put(key, val);
        }

        return result;
    }

    /**
     * Counterpart of parseArrayValue for a value holding the text of a JSON object.
     */
    public static void parseObjectValue(Map<String, Object> values, String key) throws JSONException {
        values.put(key, jsonObjectToMap(new JSONObject((String) values.get(key))));
    }

    /**
     * Null means the key is missing; getString coerces non-string values, so a number comes back
     * as its text.
     */
    public static String safeGetString(JSONObject json, String key) {
        try {
            return json.getString(key);
        } catch (JSONException e) {
            log.log('e', "JsonUtils.safeGetString exception %s for object : %s; key :%s", e.getMessage(), json, key);
            return null;
        }
    }

    /**
     * Each value is stored as text from getString, so numbers and booleans become strings.
     */
    public static Map<String, String> toStringMap(JSONObject json) throws JSONException {
        Map<String, String> result = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            result.put(key, json.getString(key));
        }

        return result;
    }
}
