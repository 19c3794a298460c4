// Stand-in for React Native's com.facebook.react.bridge.ReactContext (the served package needs Android native
// libraries). JS modules are not run: what is emitted to JS is recorded, for the host (an example) to read.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactContext extends ContextWrapper {
    private final List<Object[]> emittedEvents = new ArrayList<>();
    private Activity currentActivity;
    private final Map<Class<?>, NativeModule> nativeModules = new HashMap<>();

    public ReactContext(Context base) {
        super(base);
    }

    /** The JS-side module of the given interface; only the device event emitter is there. */
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
                (eventName, data) -> emittedEvents.add(new Object[] {eventName, data});
        return jsInterface.cast(emitter);
    }

    /** Each event emitted to JS so far, as {name, data}. */
    public List<Object[]> getEmittedEvents() {
        return emittedEvents;
    }

    /** Called by the host when an activity of the app comes to the front. */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** Called by the host to register a native module, such as a UI manager. */
    public void addNativeModule(NativeModule module) {
        nativeModules.put(module.getClass(), module);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        return moduleInterface.cast(nativeModules.get(moduleInterface));
    }
}
