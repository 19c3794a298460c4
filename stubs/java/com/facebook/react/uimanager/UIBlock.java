// Stand-in for React Native's com.facebook.react.uimanager.UIBlock (the served package needs Android native libraries).
package com.facebook.react.uimanager;

public interface UIBlock {
    void execute(NativeViewHierarchyManager nativeViewHierarchyManager);
}
