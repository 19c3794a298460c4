package app.overlay;

/**
 * Whether the application is in the background, and the call that puts it there
 * (ApplicationCallbacks, when Android trims the memory of a hidden UI).
 */
public interface MonitoringClient {

    boolean isInBackground();

    void onEnterBackground();
}
