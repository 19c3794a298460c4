// Stand-in for React Native's com.facebook.react.fabric.FabricUIManager (the served package needs Android native
// libraries): the Fabric UI manager, resolving views from the same tag-to-view map.
package com.facebook.react.fabric;

import android.view.View;

import com.facebook.react.bridge.UIManager;
import com.facebook.react.uimanager.NativeViewHierarchyManager;

public class FabricUIManager implements UIManager {
    private final NativeViewHierarchyManager viewHierarchy;

    public FabricUIManager(NativeViewHierarchyManager viewHierarchy) {
        this.viewHierarchy = viewHierarchy;
    }

    public View resolveView(int reactTag) {
        return viewHierarchy.resolveView(reactTag);
    }

    @Override
    public String getName() {
        return "FabricUIManager";
    }
}
