/*
 * Logs each configuration change, memory trim and low-memory callback at debug level through the
 * subclass's logger. This is the only handling the base class gives.
 */
package app.monitor;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import logging.Logger;

/**
 * ComponentCallbacks2 that logs each callback; subclasses add their handling.
 */
public abstract class BaseComponentCallbacks implements ComponentCallbacks2 {

    /**
     * Every callback calls this, so it must not return null.
     */
    public abstract Logger getLogger();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        getLogger().log('d', "onConfigurationChanged %s", newConfig);
    }

    @Override
    public void onTrimMemory(int level) {
        getLogger().log('d', "onTrimMemory %d", level);
    }

    @Override
    public void onLowMemory() {
        getLogger().log('d', "onLowMemory");
    }
}
