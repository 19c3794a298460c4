package app.monitor;

/**
 * Told when the device orientation changes (ApplicationCallbacks).
 */
public interface ChangeListener {

    void onOrientationChanged(ApplicationCallbacks source, int orientation);
}
