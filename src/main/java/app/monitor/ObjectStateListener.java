package app.monitor;

/**
 * Receives pause and resume notifications with an arbitrary data object.
 */
public interface ObjectStateListener {

    void onPause(Object data);

    void onResume(Object data);
}
