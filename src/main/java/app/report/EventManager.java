/*
 * Declares an event reporting contract: an enabled check, a per-id pending check, fetching events
 * by id list and session, and sending batches, with each result delivered through ResultCallback
 * as a value or a failure. Nested interfaces describe request data, error and looper handling, and
 * integer lookups over results.
 */
package app.report;

import android.os.Looper;

import app.events.BaseEvent;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface EventManager {

    /**
     * Fixed list of six names, implicitly public static final as an interface field, though its
     * array elements can still be reassigned.
     */
    String[] EVENT_NAMES = {"Event","EventIds","FetchConfiguration","DatabaseStore","FAILURE","BatchEvent"};

    boolean isEnabled();

    boolean isPending(int id);

    void requestEvents(List<Integer> eventIds, String sessionId, ResultCallback callback);

    void sendBatch(List<? extends BaseEvent> batchableEvents, ResultCallback callback);

    interface RequestData{
        String getSessionId();
        String getUserAgent();
        Map<String, String> getParams();
        Map<String, String> getHeaders();
        String getReportUrl();
        void setReportUrl(String reportUrl);
        List<byte[]> getPayloads();
        List<String> getTags();
        JSONObject getJsonPayload();
        String getToken();
        String getSdkVersion();
        String getAppId();
        String getStatus();
        boolean isOptedOut();
        String getIntegrationId();
        void setToken(String apiToken);
    }

    interface ErrorHandler{
        void onLooperAttached(Looper looper);
        void onError(Throwable throwable);
    }

    interface ResultCallback{
        void onResult(ValueLookup result);
        void onFailure(Throwable throwable);
    }

    interface ValueLookup{
        boolean hasKey(String key);
        int getInt(String key);
    }

}
