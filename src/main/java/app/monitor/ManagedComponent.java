package app.monitor;

import app.overlay.PluginRegistry;

/**
 * A component of the SDK that can be started, stopped and given new settings.
 */
public interface ManagedComponent {

    /**
     * Starts the component.
     */
    void start();

    /**
     * Stops the component.
     */
    void stop();

    /**
     * give the component an opportunity to update or loaded the new plugin settings
     * @param settings the settings to load
     */
    void setSettings(PluginRegistry settings);


}
