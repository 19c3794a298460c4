// Stand-in for React Native's com.facebook.react.bridge.ReadableArray (the served package needs Android native libraries).
package com.facebook.react.bridge;

/** A JS array handed to Java. */
public interface ReadableArray {
    int size();

    ReadableType getType(int index);

    boolean getBoolean(int index);

    double getDouble(int index);

    String getString(int index);

    ReadableArray getArray(int index);

    ReadableMap getMap(int index);
}
