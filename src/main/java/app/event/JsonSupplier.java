package app.event;

import org.json.JSONObject;

/**
 * setCustomProperties calls create once at set time and keeps the result.
 */
public interface JsonSupplier {
    /**
     * Create a new json object.
     *
     * @return A json object supplied while building the event.
     */
    JSONObject create();
}
