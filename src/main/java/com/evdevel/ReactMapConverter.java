/*
 * Converts React Native bridge maps and arrays into plain Java collections, and flat Java maps
 * back into a bridge map. convertReadableMap and convertReadableArray call each other for nested
 * values, so the result is a tree of HashMap and ArrayList. toWritableMap picks a put method from
 * each value's runtime type.
 */
package com.evdevel;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ReactMapConverter {

    /**
     * Keeps the array's order and nesting, recursing for nested arrays and handing nested maps to
     * convertReadableMap. A Null slot becomes the string "null", so the list never holds a Java
     * null.
     */
    private static Collection<Object> convertReadableArray(ReadableArray arr) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < arr.size(); i++) {
            Object v;
            switch (arr.getType(i)) {
                case Null:
                    v = "null";
                    break;
                case Boolean:
                    v = arr.getBoolean(i);
                    break;
                // Every number is read with getDouble, so a JS 3 comes back as Double 3.0 and
                // never as an Integer.
                case Number:
                    // Can be int or double.
                    v = arr.getDouble(i);
                    break;
                case String:
                    v = arr.getString(i);
                    break;
                case Array:
                    v = convertReadableArray(arr.getArray(i));
                    break;
                case Map:
                    v = convertReadableMap(arr.getMap(i));
                    break;
                default:
                    // An unhandled bridge type aborts the whole conversion, including any
                    // enclosing map or array.
                    throw new IllegalArgumentException("Could not convert object at index: " + i + ".");
            }
            list.add(v);
        }
        return list;
    }

    /**
     * Applies the same per-value rules as convertReadableArray, key by key. The HashMap keeps no
     * key order.
     */
    static Map<String, Object> convertReadableMap(ReadableMap value) {
        ReadableMapKeySetIterator it = value.keySetIterator();
        Map<String, Object> rtnVal = new HashMap<>();

        while (it.hasNextKey()) {
            String key = it.nextKey();
            Object v;
            switch (value.getType(key)) {
                case Null:
                    v = "null";
                    break;
                case Boolean:
                    v = value.getBoolean(key);
                    break;
                case Number:
                    // Can be int or double.
                    v = value.getDouble(key);
                    break;
                case String:
                    v = value.getString(key);
                    break;
                case Array:
                    v = convertReadableArray(value.getArray(key));
                    break;
                case Map:
                    v = convertReadableMap(value.getMap(key));
                    break;
                default:
                    throw new IllegalArgumentException("Could not convert object with key: " + key + ".");
            }
            rtnVal.put(key, v);
        }


        return rtnVal;
    }

    /**
     * Writes one level only, so a nested Map or List falls to the last branch and is stored as its
     * toString text. Double is tested before Integer, so Integer 7 stays an int while Long 7
     * becomes 7.0. A null value matches no instanceof test, so its key is left out.
     */
    static ReadableMap toWritableMap(Map<String, ? extends Object> map) {
        WritableMap writableMap = new WritableNativeMap();

        for (Map.Entry<String, ?> pair : map.entrySet()) {
            String key = pair.getKey();
            Object value = pair.getValue();

            if (value instanceof Boolean) {
                writableMap.putBoolean(key, (Boolean) value);
            } else if (value instanceof Double) {
                writableMap.putDouble(key, (Double) value);
            } else if (value instanceof Integer) {
                writableMap.putInt(key, (Integer) value);
            } else if (value instanceof Number) {
                writableMap.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof String) {
                writableMap.putString(key, (String) value);
            } else if (value instanceof Object) {
                writableMap.putString(key, value.toString());
            }
        }
        return writableMap;
    }
}
