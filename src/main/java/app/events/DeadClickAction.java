package app.events;

import org.json.JSONObject;

import app.telemetry2.JsonUtils;

/**
 * A user struggle found on an event (EventInfo struggle), sent as the event's "struggle" JSON.
 */
public class DeadClickAction {

    /** Struggle kinds; configKey is the kind's child key under the "struggles" configuration. */
    public enum DeadClickKind {
        DEAD_CLICK("deadClick"), TOO_MANY_TILTS("tooManyTilts"), RAGE_CLICK("rageClick"), ZOOM("zoom"),
        FORM_VALIDATION_ERROR("formValidationError"), BLANK_PAGE("blankPage");

        public final String configKey;

        DeadClickKind(String configKey) {
            this.configKey = configKey;
        }
    }

    public final DeadClickKind kind;
    public final Boolean acceptLimitReached;
    /** Null when the kind counts nothing. */
    public final Integer counter;

    public DeadClickAction(DeadClickKind kind, Boolean acceptLimitReached, Integer counter) {
        this.kind = kind;
        this.acceptLimitReached = acceptLimitReached;
        this.counter = counter;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.safePut(json, "type", kind.configKey);
        JsonUtils.safePut(json, "acceptLimitReached", acceptLimitReached);
        JsonUtils.safePut(json, "counter", counter);
        return json;
    }
}
