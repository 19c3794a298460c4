// Stand-in for React Native's com.facebook.react.bridge.UIManager (the served package needs Android native libraries).
package com.facebook.react.bridge;

/** A UI manager of one architecture (legacy or Fabric). */
public interface UIManager extends NativeModule {
}
