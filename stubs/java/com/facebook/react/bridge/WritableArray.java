// Stand-in for React Native's com.facebook.react.bridge.WritableArray (the served package needs Android native libraries).
package com.facebook.react.bridge;

/** A JS array built in Java. */
public interface WritableArray extends ReadableArray {
    void pushString(String value);

    void pushMap(ReadableMap map);
}
