package app.report;

import java.util.Collection;
import java.util.List;

/**
 * Turns queued events into the events that are stored and dispatched
 * (BatchEventProcessor.prepareForStore).
 */
public interface EventBatcher<E> {

    Collection<E> apply(List<E> events);
}
