package app.telemetry;

import java.util.Map;

import org.json.JSONObject;

/**
 * A map sent as a JSON object (EventInfo sessionInfo, the event's "extraInfo").
 */
public class JsonWrapper {

    public final Map<String, Object> values;

    public JsonWrapper(Map<String, Object> values) {
        this.values = values;
    }

    public JSONObject create() {
        return new JSONObject(values);
    }
}
