// Stand-in for React Native's com.facebook.react.uimanager.common.ViewUtil (the served package needs Android native
// libraries).
package com.facebook.react.uimanager.common;

public class ViewUtil {
    /** Legacy (1) for odd React tags, Fabric (2) for even ones. */
    public static int getUIManagerType(int viewTag) {
        return viewTag % 2 == 0 ? 2 : 1;
    }
}
