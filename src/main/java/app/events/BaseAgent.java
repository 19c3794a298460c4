package app.events;

import java.util.List;

/**
 * Holds captured infos before the queue turns them into events (EventQueue.eventStore).
 */
public interface BaseAgent {

    /** True while infos may be handed on and stored. */
    boolean isSessionActive();

    /** Estimated bytes of the infos held. */
    int getPendingBytes();

    void enqueue(EventInfo event);

    /** Moves the infos that are ready into the given list. */
    void drainReadyEvents(List<EventInfo> events);

    /** Moves every info into the given list and forgets the rest. */
    void drainAllEvents(List<EventInfo> events);

    void activateSession();
}
