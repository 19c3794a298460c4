package app.monitor;

/**
 * Told when the app comes to the foreground and when it goes to the background.
 */
public interface ObjectLifecycleListener {

    void onForeground(Object source);

    void onBackground(Object source);

}
