package app.events;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import app.events2.EventType;

/**
 * Context maps stored per event type by start time; a read gets the latest one stored at or
 * before the given time.
 */
public class EventDataStore {

    public final Map<EventType, TreeMap<Long, Map<String, Object>>> entries = new HashMap<>();

    public synchronized void put(EventType type, Map<String, Object> context, long startTime) {
        TreeMap<Long, Map<String, Object>> byTime = entries.get(type);
        if (byTime == null) {
            byTime = new TreeMap<>();
            entries.put(type, byTime);
        }
        byTime.put(startTime, context);
    }

    public synchronized Map<String, Object> get(EventType type, long time) {
        TreeMap<Long, Map<String, Object>> byTime = entries.get(type);
        Map.Entry<Long, Map<String, Object>> entry = byTime == null ? null : byTime.floorEntry(time);
        return entry == null ? null : entry.getValue();
    }
}
