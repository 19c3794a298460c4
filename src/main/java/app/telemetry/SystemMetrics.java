package app.telemetry;

import org.json.JSONObject;

/**
 * Device metrics taken with an event (EventInfo sessionState), sent as the event's "metrics".
 */
public class SystemMetrics {

    public final JSONObject json = new JSONObject();

    public JSONObject create() {
        return json;
    }
}
