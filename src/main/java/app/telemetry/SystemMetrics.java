package app.telemetry;

import java.util.Map;

import org.json.JSONObject;

import app.monitor2.PageTimers;
import app.telemetry2.JsonUtils;

/**
 * Device metrics taken with an event (EventInfo metrics), sent as the event's "metrics".
 */
public class SystemMetrics {

    public final JSONObject json = new JSONObject();

    public SystemMetrics() {
    }

    /** Memory: total device memory, PSS used by the app and native heap free, in bytes (-1 before the first sample). */
    public SystemMetrics(long total, int used, long free) {
        JsonUtils.safePut(json, "memoryTotal", total);
        JsonUtils.safePut(json, "memoryUsed", used);
        JsonUtils.safePut(json, "memoryFree", free);
    }

    /** CPU use of the process in percent; negative while no sample was taken. */
    public void addCpuUsage(double usage) {
        if (usage >= 0) {
            JsonUtils.safePut(json, "cpuUsage", usage);
        }
    }

    /** Load (primary) and visible (secondary) time of each page, under key. */
    public void addTimings(String key, Map<String, PageTimers> pages) {
        if (pages == null || pages.isEmpty()) {
            return;
        }
        JSONObject timings = new JSONObject();
        for (Map.Entry<String, PageTimers> page : pages.entrySet()) {
            JSONObject times = new JSONObject();
            JsonUtils.safePut(times, "renderTime", page.getValue().getPrimaryTimer().getElapsed());
            JsonUtils.safePut(times, "dwellTime", page.getValue().getSecondaryTimer().getElapsed());
            JsonUtils.safePut(timings, page.getKey(), times);
        }
        JsonUtils.safePut(json, key, timings);
    }

    public JSONObject create() {
        return json;
    }
}
