/*
 * Holds at most one callback per EventType in a HashMap, so registering again for a type replaces
 * the earlier callback. dispatch stamps the type onto the data even when no callback is
 * registered, and stop() removes all callbacks.
 */
package app.events2;

import app.monitor.ManagedComponent;
import app.overlay.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * Router to dispatch between modules callbacks.
 */
public class EventRouter implements EventDispatcher, ManagedComponent {
    public Map<EventType, EventCallback> listeners = new HashMap<>();

    @Override
    public void setSettings(PluginRegistry pluginRegistry) {

    }

    @Override
    public void dispatch(EventType type, EventData eventData) {
        EventCallback callback = listeners.get(type);
        eventData.setEventType(type);
        if (callback != null) {
            callback.onEvent(eventData);
        }
    }

    @Override
    public void start() {}

    @Override
    public void stop() {
        listeners.clear();
    }

    @Override
    public void registerCallback(EventType type, EventCallback callback) {
        listeners.put(type, callback);
    }
}
