// Stand-in for React Native's com.facebook.react.modules.core.DeviceEventManagerModule (the served package needs
// Android native libraries): only its JS-side emitter interface, which ReactContext.getJSModule hands out.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {
    }

    /** Sends an event to JS listeners (here: recorded by the ReactContext that made it). */
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }
}
