// Stand-in for React Native's com.facebook.react.bridge.ReadableMapKeySetIterator (the served package needs Android
// native libraries).
package com.facebook.react.bridge;

public interface ReadableMapKeySetIterator {
    boolean hasNextKey();

    String nextKey();
}
