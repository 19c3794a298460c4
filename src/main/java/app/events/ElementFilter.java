package app.events;

import java.util.List;

/**
 * Tells how many elements from the head of a list to take.
 */
public interface ElementFilter<E> {

    int count(List<E> elements);
}
