package app.events;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The in-memory event buffer, in arrival order. Every method locks the buffer, since the queue
 * reads its size outside its own lock.
 */
public class EventCollector<E extends BaseEvent> implements EventBuffer<E> {

    public final LinkedList<E> events = new LinkedList<>();

    /** Deletes the head events the filter counts. */
    @Override
    public synchronized void deleteMatching(ElementFilter<E> filter) {
        takeHead(filter.count(events));
    }

    /** Appends the event. */
    @Override
    public synchronized boolean addEvent(E event) {
        if (event == null) {
            return false;
        }
        events.addLast(event);
        return true;
    }

    @Override
    public synchronized List<E> drainMatching(ElementFilter<E> elementFilter) {
        return takeHead(elementFilter.count(events));
    }

    @Override
    public synchronized boolean isEmpty() {
        return events.isEmpty();
    }

    /** Bytes held. */
    @Override
    public synchronized int getTotalBytes() {
        int totalBytes = 0;
        for (E event : events) {
            totalBytes += event.getSize();
        }
        return totalBytes;
    }

    @Override
    public synchronized boolean addAllEvents(Iterable<E> iterable) {
        boolean added = true;
        for (E event : iterable) {
            added &= addEvent(event);
        }
        return added;
    }

    @Override
    public synchronized int size() {
        return events.size();
    }

    /** Puts events back at the head, in their order, to be sent first next time. */
    @Override
    public synchronized boolean requeueAtHead(List<E> list) {
        for (int i = list.size() - 1; i >= 0; i--) {
            events.addFirst(list.get(i));
        }
        return true;
    }

    /** Moves the head events the filter counts into output. */
    @Override
    public synchronized void collectMatching(List<E> output, ElementFilter<E> filter) {
        output.addAll(takeHead(filter.count(events)));
    }

    @Override
    public synchronized Iterator<E> iterator() {
        return new ArrayList<>(events).iterator();
    }

    private List<E> takeHead(int count) {
        List<E> taken = new ArrayList<>();
        while (count-- > 0 && !events.isEmpty()) {
            taken.add(events.removeFirst());
        }
        return taken;
    }

    @Override
    public synchronized String toString() {
        return "EventCollector{size=" + events.size() + ", bytes=" + getTotalBytes() + '}';
    }
}
