package app.callbacks;

/**
 * Base callbacks, executing nothing
 */
public class NoOpCallbacks {

    /**
     * Subclasses override only the hooks they need; the rest do nothing.
     */
    public void onStart() {}

    public void onStop() {}

    public void onResume() {}
}
