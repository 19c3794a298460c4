package agent.core;

/**
 * A callback interface that stores a key value
 **/
public interface KeyValueSink {
    /**
     * Receives one key/value pair to store, e.g. a decided setting.
     */
    void put(String key, Object value);
}
