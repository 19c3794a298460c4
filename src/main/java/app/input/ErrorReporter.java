package app.input;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Errors and counts the SDK's parts report while events are processed (registry slot 33).
 * StatsProcessor attaches what was reported to each event as "statsData".
 */
public class ErrorReporter {

    public final Map<String, Object> stats = new LinkedHashMap<>();

    /** Keeps the latest message reported for source. */
    public synchronized void addError(String source, String message) {
        stats.put(source, message);
    }

    public void report(String source, String message) {
        addError(source, message);
    }

    /** Counts how often name happened in source. */
    public synchronized void record(String source, String name) {
        String key = source + ":" + name;
        Object count = stats.get(key);
        stats.put(key, count instanceof Integer ? (Integer) count + 1 : 1);
    }

    /** A copy of what was reported, or null when nothing was. */
    public synchronized Map<String, Object> getStats() {
        return stats.isEmpty() ? null : new LinkedHashMap<>(stats);
    }
}
