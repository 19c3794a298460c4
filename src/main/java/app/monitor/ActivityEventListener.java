package app.monitor;

import android.app.Activity;

/**
 * Activity callbacks. Each receives an event holder, the activity and an optional tag.
 */
public interface ActivityEventListener {

    /**
     * @param event the event data holder
     * @param clazz the target activity
     * @param tag extra tag/name affixed to event if exits
     */
    void onActivityPaused(Object event, Activity clazz, String tag);

    void onActivityCreated(Object event, Activity clazz, String tag);

    void onActivityResumed(Object event, Activity clazz, String tag);

    void onActivityStopped(Object event, Activity clazz, String tag);
}
