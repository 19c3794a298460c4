/*
 * Declares lookups for the service's process name, its launcher, and readable and writable meta
 * values.
 */
package app.report;

public interface ConfigSource {
    String getProcessName();

    PluginApi.Launcher<?> getLauncher();

    <T> T getMetaValue(String key);

    <T> T getMetaValueOrDefault(String key, T defaultValue);

    boolean isOtherProcess();

    <T> void putMetaValue(String key, T value);
}
