package app.monitor;

/**
 * Told when the Menu or Back key is pressed, with the window callback as data.
 */
public interface ObjectStateListener {

    void onMenuPressed(Object data);

    void onBackPressed(Object data);
}
