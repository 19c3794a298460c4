package app.events;

import java.util.List;

import config.ConfigNode;

/**
 * What the configuration lets the report job upload: without "takeSnapshot" the events go without
 * their snapshots.
 */
public class EventFilterFactory {

    public final boolean takeSnapshot;

    public EventFilterFactory(boolean takeSnapshot) {
        this.takeSnapshot = takeSnapshot;
    }

    public static EventFilterFactory create(ConfigNode config) {
        return new EventFilterFactory(config.getOrDefault("takeSnapshot", Boolean.TRUE));
    }

    public void apply(List<? extends BaseEvent> events) {
        if (takeSnapshot) {
            return;
        }
        for (BaseEvent event : events) {
            if (event instanceof Event) {
                ((Event) event).clearSnapshot();
            }
        }
    }
}
