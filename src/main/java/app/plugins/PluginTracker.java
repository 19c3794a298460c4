package app.plugins;

/**
 * The state of the UI plug-ins (hybrid or cross-platform engines) seen on an event (EventInfo
 * styleData).
 */
public class PluginTracker {
}
