// Stand-in for React Native's com.facebook.react.bridge.ReactContextBaseJavaModule (the served package needs Android
// native libraries).
package com.facebook.react.bridge;

import android.app.Activity;

/** Base of native modules that keep the React context they were made with. */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        reactApplicationContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactApplicationContext;
    }

    protected final Activity getCurrentActivity() {
        return reactApplicationContext.getCurrentActivity();
    }
}
