package app.event;

import org.json.JSONObject;

/**
 * A JsonSupplier that supplies an empty json object.
 */
public class EmptyJsonSupplier implements JsonSupplier {
    /**
     * This is a shared instance, but each create call returns a new, independent object.
     */
    public static final JsonSupplier EMPTY = new EmptyJsonSupplier();

    @Override
    public JSONObject create() {
        return new JSONObject();
    }
}
