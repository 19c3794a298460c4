// Stand-in for React Native's com.facebook.react.bridge.Arguments (the served package needs Android native libraries).
package com.facebook.react.bridge;

import java.util.Collection;
import java.util.Map;

/** Makes the maps and arrays that Java hands to JS. */
public final class Arguments {
    private Arguments() {
    }

    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }

    /** A JS object with the map's entries; nested maps and collections become JS objects and arrays. */
    public static WritableNativeMap makeNativeMap(Map<String, Object> map) {
        WritableNativeMap result = new WritableNativeMap();
        if (map != null) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                result.put(entry.getKey(), toJs(entry.getValue()));
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Object toJs(Object value) {
        if (value instanceof Map) {
            return makeNativeMap((Map<String, Object>) value);
        } else if (value instanceof Collection) {
            WritableNativeArray array = new WritableNativeArray();
            for (Object item : (Collection<?>) value) {
                array.add(toJs(item));
            }
            return array;
        }
        ReadableType.of(value); // throws for values JS cannot hold
        return value;
    }
}
