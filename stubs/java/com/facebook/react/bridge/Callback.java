// Stand-in for React Native's com.facebook.react.bridge.Callback (the served package needs Android native libraries).
package com.facebook.react.bridge;

/** A JS function handed to a module method. */
public interface Callback {
    void invoke(Object... args);
}
