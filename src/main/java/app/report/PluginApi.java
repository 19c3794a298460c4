package app.report;

/**
 * Plug-in points of the report side.
 */
public interface PluginApi {

    /** Carries requests to the report job service. */
    interface Launcher<T> {
    }
}
