/*
 * Packs a custom event's type, name, metadata and options into a property map and dispatches it on
 * the given EventDispatcher as a Custom event named "Custom".
 */
package analytics.events;

import java.util.HashMap;
import java.util.Map;

import app.events2.EventData;
import app.events2.EventDispatcher;

/**
 * A custom event the app reports; it goes on the bus as a Custom event for the pipeline.
 */
public class AnalyticsEvent {

    public final int type;
    public final String name;
    public final EventDispatcher dispatcher;
    public final Map<String, Object> metaData;
    public final Map<String, Object> eventOptions;

    public AnalyticsEvent(int type, String name, EventDispatcher dispatcher, Map<String, Object> metaData, Map<String, Object> eventOptions) {
        this.type = type;
        this.name = name;
        this.dispatcher = dispatcher;
        this.metaData = metaData;
        this.eventOptions = eventOptions;
    }

    public void sendEvent() {
        // Each call builds a fresh map, so two calls dispatch two events; metaData and
        // eventOptions go in as the same map references, and a null field becomes a null entry.
        Map<String, Object> properties = new HashMap<>();
        properties.put("type", type);
        properties.put("name", name);
        properties.put("metaData", metaData);
        properties.put("eventOptions", eventOptions);
        dispatcher.dispatch(EventDispatcher.EventType.Custom, new EventData("Custom", properties));
    }
}
