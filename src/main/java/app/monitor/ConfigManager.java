package app.monitor;

import java.util.List;

import app.events.Event;

/**
 * Makes the task that sends the last events when the application terminates.
 */
public interface ConfigManager {

    Runnable send(List<Event> events, boolean diskDataExist);
}
