package app.monitor;

/**
 * Receives create and destroy notifications for an arbitrary object.
 */
public interface ObjectLifecycleListener {

    void onCreate(Object __);

    void onDestroy(Object __);

}
