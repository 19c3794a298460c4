package app.monitor;

import app.config.ConfigSubscriber;

/**
 * A config subscriber that is also told when a configuration fetch or load fails.
 */
public interface ConfigErrorListener extends ConfigSubscriber {

    /**
     * A callback to fire when monitoring failed.
     */
    void onConfigError(Throwable reason);
}
