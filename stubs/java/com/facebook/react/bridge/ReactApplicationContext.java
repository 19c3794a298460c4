// Stand-in for React Native's com.facebook.react.bridge.ReactApplicationContext (the served package needs Android
// native libraries).
package com.facebook.react.bridge;

import android.content.Context;

/** The React context of the application, handed to packages and modules. */
public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
