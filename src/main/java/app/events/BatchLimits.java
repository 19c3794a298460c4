package app.events;

/**
 * Byte limits for taking events from the head of a queue.
 */
public final class BatchLimits {

    private BatchLimits() {
    }

    /**
     * Counts the head events whose sizes together fit in maxBytes; a first event larger than the
     * limit is still taken alone, so it can't block the queue.
     */
    public static <E extends BaseEvent> ElementFilter<E> of(final int maxBytes) {
        return elements -> {
            int total = 0;
            int count = 0;
            for (E element : elements) {
                total += element.getSize();
                if (total > maxBytes && count > 0) {
                    break;
                }
                count++;
            }
            return count;
        };
    }
}
