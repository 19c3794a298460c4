package app.monitor;

/**
 * Told when a screen named by the app begins to load, has loaded and is left (PageTracker's
 * screen timers). WeakCallbackHolder forwards ScreenTracker's screen changes to it.
 */
public interface ScreenEventListener {

    void onScreenLoadBegin(String screenName);

    void onScreenLoaded(String screenName);

    void onScreenUnload(String screenName);
}
