package analytics.store;

import java.util.Collection;
import java.util.List;

/**
 * Storage of events grouped by session.
 */
public interface EventDatabase {
    int insertEvents(Collection<app.events.Event> events);

    boolean deleteEvents(Iterable<app.events.Event> events);

    /**
     * Stores the given events, as insertEvents does.
     */
    default int saveAll(Iterable<app.events.Event> events) {
        List<app.events.Event> list = new java.util.ArrayList<>();
        for (app.events.Event event : events) {
            list.add(event);
        }
        return insertEvents(list);
    }

    int insertEventsWithIds(Collection<app.events.Event> events, Collection<Integer> ids);

    Iterable<app.events.Event> getEventsByIds(String sessionId, List<Integer> ids);

    /**
     * @return Collection of events
     */
    Collection<app.events.Event> getEvents(String sessionId);

    /**
     * Retrieve a batch of events of the given session.
     *
     * @param limit maximum number of events
     */
    Collection<app.events.Event> getEventsBatch(String sessionId, int limit);

    /**
     * Delete from database all items of the given session
     *
     * @param sessionId identifier of the events' session
     * @return true if deleted false otherwise
     */
    boolean deleteSession(String sessionId);

    Iterable<String> getSessionIds();

    /**
     * Delete every stored event.
     */
    boolean clear();

    boolean isEmpty();
}
