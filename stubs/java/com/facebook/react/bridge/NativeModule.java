// Stand-in for React Native's com.facebook.react.bridge.NativeModule (the served package needs Android native libraries).
package com.facebook.react.bridge;

/** A Java module that JS finds in NativeModules under its name. */
public interface NativeModule {
    String getName();
}
