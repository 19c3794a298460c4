// Stand-in for React Native's com.facebook.react.uimanager.NativeViewHierarchyManager (the served package needs
// Android native libraries): the native views by React tag, as the host's part registers them.
package com.facebook.react.uimanager;

import android.view.View;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NativeViewHierarchyManager {
    private final Map<Integer, View> views = new ConcurrentHashMap<>();

    /** Called by the host when it creates a native view for a React tag. */
    public void addView(int tag, View view) {
        views.put(tag, view);
    }

    public View resolveView(int tag) {
        return views.get(tag);
    }
}
