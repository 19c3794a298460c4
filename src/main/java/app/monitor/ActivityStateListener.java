/*
 * Callback contract for activity destroyed, saved and started notifications, each carrying event
 * data, activity and tag.
 */
package app.monitor;

import android.app.Activity;

public interface ActivityStateListener {

    void onActivityDestroyed(Object event, Activity clazz, String tag);

    void onActivitySaved(Object event, Activity clazz, String tag);

    void onActivityStarted(Object event, Activity clazz, String tag);
}
