/*
 * Holds one custom event's name, source number and two optional maps, and turns them into a JSON
 * object through create(). The maps are kept as the references passed in and wrapped only when
 * create() runs, so changes made to them later show in objects created afterwards.
 */
package app.telemetry;

import java.util.Map;

import org.json.JSONObject;

import app.event.JsonSupplier;
import app.telemetry2.JsonUtils;

/**
 * A custom event's description (EventInfo capture): its name, how it was reported and its
 * sanitised parameters.
 */
public class TypedEvent implements JsonSupplier {

    public final String name;
    public final int source;
    public final Map<String, Object> params;
    public final Map<String, Object> extras;

    public TypedEvent(String name, int source, Map<String, Object> params, Map<String, Object> extras) {
        this.name = name;
        this.source = source;
        this.params = params;
        this.extras = extras;
    }

    @Override
    public JSONObject create() {
        JSONObject json = new JSONObject();
        JsonUtils.safePut(json, "name", name);
        JsonUtils.safePut(json, "source", source);
        // A null map leaves its key out of the JSON instead of writing a null entry.
        if (params != null) {
            JsonUtils.safePut(json, "params", JSONObject.wrap(params));
        }
        if (extras != null) {
            JsonUtils.safePut(json, "extras", JSONObject.wrap(extras));
        }
        return json;
    }
}
