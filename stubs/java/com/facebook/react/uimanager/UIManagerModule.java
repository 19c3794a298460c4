// Stand-in for React Native's com.facebook.react.uimanager.UIManagerModule (the served package needs Android native
// libraries): the legacy UI manager; UI blocks run on the main looper with the tag-to-view map.
package com.facebook.react.uimanager;

import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.UIManager;

public class UIManagerModule implements UIManager {
    private final NativeViewHierarchyManager viewHierarchy;

    public UIManagerModule(NativeViewHierarchyManager viewHierarchy) {
        this.viewHierarchy = viewHierarchy;
    }

    public void addUIBlock(UIBlock block) {
        new Handler(Looper.getMainLooper()).post(() -> block.execute(viewHierarchy));
    }

    @Override
    public String getName() {
        return "UIManager";
    }
}
