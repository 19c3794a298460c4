/*
 * Describes one user action for telemetry: an action type, the event and its source event, three
 * texts and an ordered map of further named properties. create() writes everything except the two
 * events into a JSON object. UiEventBuilder collects values, and its build() copies them into a
 * new UiEvent. toBuilder and copyBuilder work the other way, turning an existing description back
 * into a builder so it can be changed and rebuilt.
 */
package app.telemetry;

import android.graphics.Point;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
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
    /**
     * Unlike the action and the events, the three texts stay mutable after construction; build()
     * sets them from outside the constructor.
     */
    public String text;
    public String hint;
    public String description;
    /** The further properties the builder's setters gave, by name. */
    public final Map<String, Object> properties = new LinkedHashMap<>();

    public UiEvent(EventAction actionType, EventInfo event, EventInfo sourceEvent) {
        this.actionType = actionType;
        this.event = event;
        this.sourceEvent = sourceEvent;
    }

    /** A builder holding this description's values. */
    public static UiEventBuilder toBuilder(UiEvent uiEvent) {
        // Copies the action type, both events and every property, but not text, hint or
        // description; copyBuilder adds those. The properties are copied entry by entry, so later
        // changes to the builder do not reach uiEvent.
        UiEventBuilder builder = new UiEventBuilder().withActionType(uiEvent.actionType).withEvent(uiEvent.event)
                .withSourceEvent(uiEvent.sourceEvent);
        builder.properties.putAll(uiEvent.properties);
        return builder;
    }

    /** A builder holding all of this description's values, texts included. */
    public static UiEventBuilder copyBuilder(UiEvent uiEvent) throws JSONException {
        return toBuilder(uiEvent).text(uiEvent.text).hint(uiEvent.hint).description(uiEvent.description);
    }

    /** A builder for the description of action on the view or screen called viewName. */
    public static UiEventBuilder builderForAction(EventAction action, String viewName) {
        // The view name becomes the "viewName" property. A null viewName leaves the property out,
        // because set() drops null values.
        return new UiEventBuilder().withActionType(action).set("viewName", viewName);
    }

    public static UiEventBuilder newBuilder() {
        return new UiEventBuilder();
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
        // A null action type is written as null rather than calling name() on it.
        JsonUtils.safePut(json, "actionType", actionType == null ? null : actionType.name());
        JsonUtils.safePut(json, "text", text);
        JsonUtils.safePut(json, "hint", hint);
        JsonUtils.safePut(json, "description", description);
        // Properties are put after the fixed keys, in the order their names were first set, since
        // the map is a LinkedHashMap. The event and sourceEvent fields are not written.
        for (Map.Entry<String, Object> property : properties.entrySet()) {
            JsonUtils.safePut(json, property.getKey(), property.getValue());
        }
        return json;
    }

    /**
     * Collects the values of a UiEvent, and each setter returns the builder so calls chain.
     * Setters that do not assign a field store their value as a property under a fixed key.
     */
    public static class UiEventBuilder {
        public EventAction actionType;
        public EventInfo event;
        public EventInfo sourceEvent;
        public String text;
        public String hint;
        public String description;
        public final Map<String, Object> properties = new LinkedHashMap<>();

        /**
         * Null values are skipped, so passing null never removes or overwrites an earlier value.
         * Setting a name again replaces its value but keeps the name's original position in the
         * map.
         */
        public UiEventBuilder set(String name, Object value) {
            if (value != null) {
                properties.put(name, value);
            }
            return this;
        }

        public UiEventBuilder setAction(EventAction action) {
            return withActionType(action);
        }

        public UiEventBuilder setDescription(String description) {
            return description(description);
        }

        /** The view's input value (its text). */
        public UiEventBuilder setInput(String input) {
            return text(input);
        }

        public UiEventBuilder setClassName(String className) {
            return set("className", className);
        }

        /**
         * The boolean is boxed before set() and so is never null, which means false is stored too:
         * setSegment(false) puts segment=false.
         */
        public UiEventBuilder setSegment(boolean segment) {
            return set("segment", segment);
        }

        public UiEventBuilder setPrevApplicationPage(String page) {
            return set("prevApplicationPage", page);
        }

        public UiEventBuilder setNativeScreen(String screen) {
            return set("nativeScreen", screen);
        }

        public UiEventBuilder setParentAndPage(String page) {
            return set("parentAndPage", page);
        }

        public UiEventBuilder setViewContent(Collection<String> ids) {
            // The ids become a JSONArray in the collection's iteration order; a null collection
            // sets nothing.
            return set("viewContent", ids == null ? null : new JSONArray(ids));
        }

        public UiEventBuilder setControlVisualName(String name) {
            return set("controlVisualName", name);
        }

        public UiEventBuilder setBeaconValue(String value) {
            return set("beaconValue", value);
        }

        public UiEventBuilder setSensitive(boolean sensitive) {
            return set("sensitive", sensitive);
        }

        public UiEventBuilder setLocation(Point location) {
            return set("location", location == null ? null : JsonUtils.pointToJson(location));
        }

        public UiEventBuilder setSelectedIndex(int index) {
            // Like the boolean setters, the boxed int is never null and is always stored, 0 and
            // negative values included.
            return set("selectedIndex", index);
        }

        public UiEventBuilder setFirstTap(boolean firstTap) {
            return set("firstTap", firstTap);
        }

        public UiEventBuilder setNativeClassName(String name) {
            return set("nativeClassName", name);
        }

        public UiEventBuilder setComponentId(String id) {
            return set("componentId", id);
        }

        /** When the touch began (the event's start time). */
        public UiEventBuilder setTouchStart(EventInfo touch) {
            // touch must not be null, since its method is called before set() could drop a null
            // value.
            return set("touchStart", touch.getStartTime());
        }

        /** When the touch ended (the event's time stamp). */
        public UiEventBuilder setTouchEnd(EventInfo touch) {
            return set("touchEnd", touch.getTimestamp());
        }

        public UiEventBuilder setSelector(String selector) {
            return set("selector", selector);
        }

        public UiEventBuilder setViewId(String viewId) {
            return set("viewId", viewId);
        }

        public UiEventBuilder setAccessibilityLabel(String label) {
            return set("accessibilityLabel", label);
        }

        public UiEventBuilder setAccessibilityId(String id) {
            return set("accessibilityId", id);
        }

        public UiEventBuilder setDirection(Object direction) {
            // Stores the direction's toString() text rather than the object itself, so any type is
            // accepted and the JSON holds a string.
            return set("direction", direction == null ? null : direction.toString());
        }

        public UiEventBuilder setGestureName(String gesture) {
            return set("gestureName", gesture);
        }

        public UiEventBuilder setViewType(String viewType) {
            return set("viewType", viewType);
        }

        public UiEventBuilder withActionType(EventAction actionType) {
            this.actionType = actionType;
            return this;
        }

        public UiEventBuilder withEvent(EventInfo event) {
            this.event = event;
            return this;
        }

        public UiEventBuilder withSourceEvent(EventInfo sourceEvent) {
            this.sourceEvent = sourceEvent;
            return this;
        }

        public UiEventBuilder text(String text) {
            this.text = text;
            return this;
        }

        public UiEventBuilder hint(String hint) {
            this.hint = hint;
            return this;
        }

        public UiEventBuilder description(String description) {
            this.description = description;
            return this;
        }

        public UiEvent build() {
            // Creates a new UiEvent from the current values. Because the properties are copied
            // into the new event's own map, the builder can be changed and built again without
            // affecting earlier results.
            UiEvent uiEvent = new UiEvent(actionType, event, sourceEvent);
            uiEvent.text = text;
            uiEvent.hint = hint;
            uiEvent.description = description;
            uiEvent.properties.putAll(properties);
            return uiEvent;
        }
    }
}
