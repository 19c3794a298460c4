package app.report;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.events.BaseEvent;
import app.events.EventFilterFactory;
import app.telemetry2.PreferenceStore;
import config.SessionConfigManager;
import logging.Logger;
import logging.LoggerFactory;
import results.RequestResult;

/**
 * Runs report requests in the report job process, and keeps what the report server answered last
 * (its tokens, the additional host's tokens and the clse) for the results.
 */
public class SessionService {

    public static final Logger LOG = LoggerFactory.getLogger(SessionService.class);

    public final Context context;

    public SessionService(Context context) {
        this.context = context;
    }

    public RequestResult executeRequest(ServiceRequest<BaseEvent> request, EventManager.RequestData data,
                                        EventFilterFactory filters) {
        filters.apply(request.getItems());
        return RequestRouterImpl.create(context, data).handle(request);
    }

    /** The stored configuration (11), as the job process loaded it. */
    public Object getConfig(int id) {
        return id == 11 ? SessionConfigManager.createCurrentConfig() : null;
    }

    public Map<String, String> getSessionTokens() {
        return readTokens("report_token");
    }

    public Map<String, String> getBackupTokens() {
        return readTokens("report_additionalToken");
    }

    /** The clse the report server gave this session. */
    public String getSessionId() {
        return new PreferenceStore(context).getString("report_clse", null);
    }

    public Map<String, String> readTokens(String key) {
        Map<String, String> tokens = new HashMap<>();
        try {
            JSONObject json = new JSONObject(new PreferenceStore(context).getString(key, "{}"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String name = keys.next();
                tokens.put(name, json.getString(name));
            }
        } catch (JSONException e) {
            LOG.log('w', "unreadable %s", key);
        }
        return tokens;
    }

    /** Keeps the token, additionalToken and clse of a report server's 2xx JSON answer. */
    public static void storeResponse(Context context, int status, String body) {
        if (status / 100 != 2 || body == null || !body.trim().startsWith("{")) {
            return;
        }
        try {
            JSONObject json = new JSONObject(body);
            PreferenceStore store = new PreferenceStore(context);
            for (String key : new String[]{"token", "additionalToken"}) {
                JSONObject tokens = json.optJSONObject(key);
                if (tokens != null) {
                    store.putString("report_" + key, tokens.toString());
                }
            }
            if (json.has("clse")) {
                store.putString("report_clse", json.getString("clse"));
            }
        } catch (JSONException e) {
            LOG.log('w', "unreadable report answer %s", body);
        }
    }
}
