/*
 * Builds a Debug event's JSON step by step through ErrorReportBuilder and wraps the result in an
 * ErrorReport. create() returns that wrapped object itself rather than a new one.
 */
package app.telemetry;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.event.JsonSupplier;
import app.telemetry2.JsonUtils;

/**
 * The description of a Debug event (EventInfo capture): a message, an error message and the
 * events that came before it.
 */
public class ErrorReport implements JsonSupplier {

    public final JSONObject json;

    public ErrorReport(JSONObject json) {
        this.json = json;
    }

    @Override
    public JSONObject create() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    public static class ErrorReportBuilder {
        /**
         * build() passes this same object to the report, so a with* call after build() also
         * changes the report already built.
         */
        public final JSONObject json = new JSONObject();

        public ErrorReportBuilder withMessage(String message) {
            JsonUtils.safePut(json, "message", message);
            return this;
        }

        public ErrorReportBuilder withErrorMessage(String errorMessage) {
            JsonUtils.safePut(json, "errorMessage", errorMessage);
            return this;
        }

        public ErrorReportBuilder withPrevEvents(Collection<Map<String, Object>> events) {
            // A null collection leaves "prevEvents" out, while an empty one writes an empty array.
            if (events != null) {
                JSONArray list = new JSONArray();
                for (Map<String, Object> event : events) {
                    list.put(new JSONObject(event));
                }
                JsonUtils.safePut(json, "prevEvents", list);
            }
            return this;
        }

        public ErrorReport build() {
            return new ErrorReport(json);
        }
    }
}
