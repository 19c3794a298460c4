// Stand-in for React Native's com.facebook.react.uimanager.UIManagerHelper (the served package needs Android native
// libraries).
package com.facebook.react.uimanager;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.fabric.FabricUIManager;

public class UIManagerHelper {
    /** The UI manager of the given architecture (2 Fabric, else legacy) registered in the context. */
    public static UIManager getUIManager(ReactContext context, int uiManagerType) {
        return uiManagerType == 2 ? context.getNativeModule(FabricUIManager.class)
                : context.getNativeModule(UIManagerModule.class);
    }
}
