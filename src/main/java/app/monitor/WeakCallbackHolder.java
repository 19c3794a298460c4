/*
 * Maps created, started and paused notifications onto a ScreenEventListener's load-begin, loaded
 * and unload calls. It holds the listener only weakly, so this holder does not keep it alive, and
 * calls become no-ops once it is collected.
 */
package app.monitor;

import java.lang.ref.WeakReference;

/**
 * Holds a weak reference to a callback and forwards notifications to it while it is alive.
 */
public class WeakCallbackHolder {

    public WeakReference<ScreenEventListener> callbackRef;

    public void setCallback(ScreenEventListener callback){
        // A null callback is ignored, so the previous reference stays in place rather than being
        // cleared.
        if (callback != null){
            callbackRef = new WeakReference<>(callback);
        }
    }

    public void notifyCreated(String className) {
        if (callbackRef != null && callbackRef.get() != null){
            callbackRef.get().onScreenLoadBegin(className);
        }
    }

    public void notifyStarted(String className) {
        if (callbackRef != null && callbackRef.get() != null){
            callbackRef.get().onScreenLoaded(className);
        }
    }

    public void notifyPaused(String className) {
        if (callbackRef != null && callbackRef.get() != null){
            callbackRef.get().onScreenUnload(className);
        }

    }

}
