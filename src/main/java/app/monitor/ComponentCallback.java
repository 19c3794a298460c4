package app.monitor;

/**
 * Told when a screen is created, started or paused (WeakCallbackHolder).
 */
public interface ComponentCallback {

    void onCreated(String className);

    void onStarted(String className);

    void onPaused(String className);
}
