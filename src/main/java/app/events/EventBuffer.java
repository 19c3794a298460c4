/*
 * Declares an iterable buffer of events that takes single, bulk and head-of-queue additions,
 * removes, drains or copies out events by filter, and reports its event count and byte total.
 */
package app.events;

import java.util.List;

public interface EventBuffer<Element extends BaseEvent> extends Iterable<Element> {

    void deleteMatching( final ElementFilter<Element> filter);

    boolean addEvent( final Element event);

    List<Element> drainMatching( final ElementFilter<Element> elementFilter);

    boolean isEmpty();

    int getTotalBytes();

    boolean addAllEvents( final Iterable<Element> iterable);

    int size();

    boolean requeueAtHead( final List<Element> list);

    void collectMatching( final List<Element> output, final ElementFilter<Element> filter);
}
