package app.monitor;

import java.util.List;

import app.events.Event;

/**
 * Makes the task that sends the last events when the application terminates, and refetches the
 * configuration.
 */
public interface ConfigManager {

    Runnable send(List<Event> events, boolean diskDataExist);

    /** What refetches the configuration when the report server announces a new version. */
    ConfigUpdater getConfigUpdater();

    interface ConfigUpdater {
        void update();
    }
}
