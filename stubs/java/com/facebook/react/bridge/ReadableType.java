// Stand-in for React Native's com.facebook.react.bridge.ReadableType (the served package needs Android native libraries).
package com.facebook.react.bridge;

/** The JS type of a value in a bridge map or array. */
public enum ReadableType {
    Null, Boolean, Number, String, Map, Array;

    static ReadableType of(Object value) {
        if (value == null) {
            return Null;
        } else if (value instanceof java.lang.Boolean) {
            return Boolean;
        } else if (value instanceof java.lang.Number) {
            return Number;
        } else if (value instanceof java.lang.String) {
            return String;
        } else if (value instanceof ReadableMap) {
            return Map;
        } else if (value instanceof ReadableArray) {
            return Array;
        }
        throw new IllegalArgumentException("Not a JS value: " + value.getClass());
    }
}
