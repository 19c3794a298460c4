package app.telemetry;

import org.json.JSONException;
import org.json.JSONObject;

import app.event.JsonSupplier;
import app.events.EventInfo;
import app.events2.EventAction;
import app.telemetry2.JsonUtils;

/**
 * The description of a user action, an event's custom properties (EventInfo capture).
 */
public class UiEvent implements JsonSupplier {

    public final EventAction actionType;
    public final EventInfo event;
    public final EventInfo sourceEvent;
    public String text;
    public String hint;
    public String description;

    public UiEvent(EventAction actionType, EventInfo event, EventInfo sourceEvent) {
        this.actionType = actionType;
        this.event = event;
        this.sourceEvent = sourceEvent;
    }

    /** A builder holding this description's values. */
    public static Builder toBuilder(UiEvent uiEvent) {
        return new Builder().withActionType(uiEvent.actionType).withEvent(uiEvent.event)
                .withSourceEvent(uiEvent.sourceEvent);
    }

    /** A builder holding all of this description's values, texts included. */
    public static Builder copyBuilder(UiEvent uiEvent) throws JSONException {
        return toBuilder(uiEvent).text(uiEvent.text).hint(uiEvent.hint).description(uiEvent.description);
    }

    public String getText() {
        return text;
    }

    public String getHint() {
        return hint;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public JSONObject create() {
        JSONObject json = new JSONObject();
        JsonUtils.safePut(json, "actionType", actionType == null ? null : actionType.name());
        JsonUtils.safePut(json, "text", text);
        JsonUtils.safePut(json, "hint", hint);
        JsonUtils.safePut(json, "description", description);
        return json;
    }

    public static class Builder {
        public EventAction actionType;
        public EventInfo event;
        public EventInfo sourceEvent;
        public String text;
        public String hint;
        public String description;

        public Builder withActionType(EventAction actionType) {
            this.actionType = actionType;
            return this;
        }

        public Builder withEvent(EventInfo event) {
            this.event = event;
            return this;
        }

        public Builder withSourceEvent(EventInfo sourceEvent) {
            this.sourceEvent = sourceEvent;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder hint(String hint) {
            this.hint = hint;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public UiEvent build() {
            UiEvent uiEvent = new UiEvent(actionType, event, sourceEvent);
            uiEvent.text = text;
            uiEvent.hint = hint;
            uiEvent.description = description;
            return uiEvent;
        }
    }
}
