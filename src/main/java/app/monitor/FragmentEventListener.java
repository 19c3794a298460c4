/*
 * Receives fragment lifecycle notifications keyed by a tag; paused, resumed and destroyed also
 * carry event data.
 */
package app.monitor;

import app.events2.EventData;

public interface FragmentEventListener {

    void onCreated(String tag);

    void onStarted(String tag);

    void onPaused(String tag, EventData dataHolder);

    void onResumed(String tag, EventData dataHolder);

    void onDestroyed(String tag, EventData dataHolder);

}
