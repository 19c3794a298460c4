// Stand-in for React Native's com.facebook.react.bridge.ReadableMap (the served package needs Android native libraries).
package com.facebook.react.bridge;

/** A JS object handed to Java. */
public interface ReadableMap {
    boolean hasKey(String name);

    ReadableType getType(String name);

    boolean getBoolean(String name);

    double getDouble(String name);

    String getString(String name);

    ReadableArray getArray(String name);

    ReadableMap getMap(String name);

    ReadableMapKeySetIterator keySetIterator();
}
