package app.telemetry;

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

    @Override
    public JSONObject create() {
        JSONObject json = new JSONObject();
        JsonUtils.safePut(json, "actionType", actionType == null ? null : actionType.name());
        return json;
    }

    public static class Builder {
        public EventAction actionType;
        public EventInfo event;
        public EventInfo sourceEvent;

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

        public UiEvent build() {
            return new UiEvent(actionType, event, sourceEvent);
        }
    }
}
