package app.input;

import java.util.Map;
import java.util.TreeMap;

/**
 * Counts what the SDK's input and plug-in handling met, per scope ("MainActivity") and kind
 * ("dispatchTouchEvent_genuineEvents"); the counts go out with the stats (registry plugin 33).
 */
public class ErrorReporter {

    public final Map<String, Integer> counts = new TreeMap<>();

    public synchronized void record(String scope, String kind) {
        String key = scope + "." + kind;
        Integer count = counts.get(key);
        counts.put(key, count == null ? 1 : count + 1);
    }

    public synchronized Map<String, Integer> getStats() {
        return new TreeMap<>(counts);
    }
}
