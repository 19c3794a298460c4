// Stand-in for React Native's com.facebook.react.bridge.WritableMap (the served package needs Android native libraries).
package com.facebook.react.bridge;

/** A JS object built in Java. */
public interface WritableMap extends ReadableMap {
    void putBoolean(String key, boolean value);

    void putDouble(String key, double value);

    void putInt(String key, int value);

    void putString(String key, String value);

    void putArray(String key, ReadableArray value);

    void putMap(String key, ReadableMap value);
}
