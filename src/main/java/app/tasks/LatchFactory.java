package app.tasks;

/**
 * Used to produce {@link AbortableLatch}.
 */

public class LatchFactory {

    /**
     * Produces a new {@link AbortableLatch} instance.
     * @param defaultCount latch tasks to wait for.
     * @return a new {@link AbortableLatch} instance.
     */
    public AbortableLatch create(int defaultCount) {
        // Each call yields a fresh latch. A latch cannot be reset, so every wait needs a new one.
        return new AbortableLatch(defaultCount);
    }
}
