package app.input;

import java.util.Map;
import java.util.TreeMap;

/**
 * Counts what the SDK's input and plug-in handling met, per scope ("MainActivity") and kind
 * ("dispatchTouchEvent_genuineEvents"), and keeps the latest error each part reported; both go
 * out with the stats (registry plugin 33), which StatsProcessor attaches to each event.
 */
public class ErrorReporter {

    public final Map<String, Object> counts = new TreeMap<>();

    public synchronized void record(String scope, String kind) {
        String key = scope + "." + kind;
        Object count = counts.get(key);
        counts.put(key, count instanceof Integer ? (Integer) count + 1 : 1);
    }

    /** Keeps the latest message reported by source. */
    public synchronized void addError(String source, String message) {
        counts.put(source, message);
    }

    public void report(String source, String message) {
        addError(source, message);
    }

    public synchronized Map<String, Object> getStats() {
        return new TreeMap<>(counts);
    }
}
