package app.report;

import android.os.Looper;

import app.events.BaseEvent;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface EventManager {

    /**
     * Interface fields are implicitly public static final, so every implementation shares this one
     * array.
     */
    String[] EVENT_NAMES = {"Event","EventIds","FetchConfiguration","DatabaseStore","FAILURE","BatchEvent"};

    boolean isEnabled();

    boolean isSupported(int message);

    void requestEvents(List<Integer> messages, String tag, ResultCallback callback);

    void sendBatch(List<? extends BaseEvent> batchableEvents, ResultCallback callback);

    /**
     * Only setName and setToken change state through this interface.
     */
    interface RequestData{
        String getSessionId();
        String getUserAgent();
        Map<String, String> getParams();
        Map<String, String> getHeaders();
        String getName();
        void setName(String name);
        List<byte[]> getPayloads();
        List<String> getTags();
        JSONObject getJsonPayload();
        String getAppVersion();
        String getSdkVersion();
        String getDeviceId();
        String getStatus();
        boolean isOptedOut();
        String getRegion();
        void setToken(String apiToken);
    }

    interface ErrorHandler{
        void onLooperAttached(Looper looper);
        void onError(Throwable throwable);
    }

    interface ResultCallback{
        void onResult(ValueLookup assistant);
        void onFailure(Throwable throwable);
    }

    /**
     * Only int values are exposed by key. hasKey tells an absent key apart from any int getInt
     * returns.
     */
    interface ValueLookup{
        boolean hasKey(String key);
        int getInt(String key);
    }

}
