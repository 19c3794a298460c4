/*
 * Holds one crash's details, fixed at construction, plus any extra name/value fields added later
 * through addField. create() writes them out as one JSON object: the exception and crash-thread
 * keys first, then a "threads" array with one entry per ThreadInfo, then the extra fields.
 * toString() gives a one-line summary for logs.
 */
package app.telemetry;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.event.JsonSupplier;
import app.snapshot.CrashReportHandler;
import app.telemetry2.JsonUtils;

/**
 * A crash report (EventInfo capture): the exception, the crashing thread, every thread's stack and
 * the build fields CrashReportHandler adds.
 */
public class CrashEvent implements JsonSupplier {

    public final String type;
    public final String message;
    public final String stackTrace;
    public final String threadName;
    /**
     * Must not be null: create() iterates it and toString() calls size() on it.
     */
    public final Collection<CrashReportHandler.ThreadInfo> threads;
    public final long time;
    public final int status;
    public final boolean crashed;
    /**
     * LinkedHashMap keeps the order in which fields were added; adding a name twice keeps only the
     * later value.
     */
    public final Map<String, String> fields = new LinkedHashMap<>();

    public CrashEvent(String type, String message, String stackTrace, String threadName,
                      Collection<CrashReportHandler.ThreadInfo> threads, long time, int status, boolean crashed) {
        this.type = type;
        this.message = message;
        this.stackTrace = stackTrace;
        this.threadName = threadName;
        this.threads = threads;
        this.time = time;
        this.status = status;
        this.crashed = crashed;
    }

    public void addField(String name, String value) {
        fields.put(name, value);
    }

    /**
     * The extra fields are put after the fixed keys and the threads array, so their names are best
     * kept apart from those keys.
     */
    @Override
    public JSONObject create() {
        JSONObject json = new JSONObject();
        JsonUtils.safePut(json, "exceptionType", type);
        JsonUtils.safePut(json, "exceptionMessage", message);
        JsonUtils.safePut(json, "stackTrace", stackTrace);
        JsonUtils.safePut(json, "crashThread", threadName);
        JsonUtils.safePut(json, "crashTime", time);
        JsonUtils.safePut(json, "status", status);
        JsonUtils.safePut(json, "fatal", crashed);
        JSONArray threadList = new JSONArray();
        // Each thread becomes an object with its name, state and stack trace, in the collection's
        // iteration order.
        for (CrashReportHandler.ThreadInfo thread : threads) {
            JSONObject threadJson = new JSONObject();
            JsonUtils.safePut(threadJson, "name", thread.getThreadName());
            JsonUtils.safePut(threadJson, "state", thread.getState());
            JsonUtils.safePut(threadJson, "stackTrace", thread.getStackTrace());
            threadList.put(threadJson);
        }
        JsonUtils.safePut(json, "threads", threadList);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            JsonUtils.safePut(json, field.getKey(), field.getValue());
        }
        return json;
    }

    @Override
    public String toString() {
        // For example, a crash on "main" with 12 threads gives "CrashEvent{type: message on main,
        // 12 threads}".
        return "CrashEvent{" + type + ": " + message + " on " + threadName + ", " + threads.size() + " threads}";
    }
}
