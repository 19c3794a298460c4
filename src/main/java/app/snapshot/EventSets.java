package app.snapshot;

import java.util.Set;

/**
 * Builds fixed sets such as ClickmapProcessor.CAPTURE_TRIGGERS. The raw Set type leaves the
 * element type to the caller.
 */
public final class EventSets {

    /**
     * Construct a set from the four provided elements.
     * @return Set with the elements
     */
    public static Set setOf(Object first, Object second, Object third, Object fourth){
        return Sets.toUnmodifiableSet(new Object[]{first, second, third, fourth});
    }
}
