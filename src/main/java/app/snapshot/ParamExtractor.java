package app.snapshot;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.capture.PayloadData;
import app.capture.RawHttpEvent;
import config.ConfigNode;

/**
 * Takes the parameters a third-party rule names out of an HTTP exchange: a request's from its
 * URL query (or form/JSON body), a response's from its JSON body. Each message of the rule gives
 * one map: "id" and each attribute found under the message's path. The HTTP methods handled come
 * from the configuration ("thirdParty" → "methods", GET and POST by default).
 */
public class ParamExtractor {

    public volatile Set<String> methods = new HashSet<>(Arrays.asList("GET", "POST"));

    public void configure(ConfigNode thirdParty) {
        Collection<String> configured = thirdParty.getCollection("methods", Arrays.asList("GET", "POST"));
        Set<String> upper = new HashSet<>();
        for (String method : configured) {
            upper.add(method.toUpperCase(Locale.US));
        }
        methods = upper;
    }

    /** The strategy for the method, or null when the method is not handled. */
    public ParamStrategy getStrategy(String method) {
        return method != null && methods.contains(method.toUpperCase(Locale.US)) ? new ParamStrategy() : null;
    }

    public static class ParamStrategy {

        public Collection<Map<String, Object>> extract(RawHttpEvent event, NetworkRule rule) {
            List<Map<String, Object>> result = new ArrayList<>();
            Object request = parseBody(event.getRequestPayload());
            if (request == null) {
                request = queryOf(event.getUrl());
            }
            collect(request, rule.getRequests(), result);
            collect(parseBody(event.getResponsePayload()), rule.getResponses(), result);
            return result;
        }

        public static void collect(Object body, Collection<NetworkRule.NetworkMessage> messages, List<Map<String, Object>> out) {
            if (body == null || messages == null) {
                return;
            }
            for (NetworkRule.NetworkMessage message : messages) {
                Object node = body;
                for (byte[] step : message.getPathBytes()) {
                    node = node instanceof JSONObject ? ((JSONObject) node).opt(new String(step)) : null;
                }
                if (node instanceof JSONArray && ((JSONArray) node).length() > 0) {
                    node = ((JSONArray) node).opt(0);
                }
                if (!(node instanceof JSONObject)) {
                    continue;
                }
                Map<String, Object> found = new HashMap<>();
                for (String attribute : message.getAttributes()) {
                    Object value = ((JSONObject) node).opt(attribute);
                    if (value != null && value != JSONObject.NULL) {
                        found.put(attribute, value);
                    }
                }
                if (!found.isEmpty()) {
                    found.put("id", message.getId());
                    out.add(found);
                }
            }
        }

        /** The body as JSON, or as form fields, or null when it is neither. */
        public static Object parseBody(PayloadData payload) {
            if (payload == null || payload.getPayload() == null || payload.getPayload().length == 0) {
                return null;
            }
            String text = new String(payload.getPayload(), StandardCharsets.UTF_8).trim();
            try {
                Object json = new JSONTokener(text).nextValue();
                if (json instanceof JSONObject || json instanceof JSONArray) {
                    return json;
                }
            } catch (JSONException e) {
                // not JSON: maybe form fields
            }
            return text.contains("=") ? queryOf("?" + text) : null;
        }

        public static JSONObject queryOf(String url) {
            if (url == null || !url.contains("?")) {
                return null;
            }
            Uri uri = Uri.parse(url);
            JSONObject query = new JSONObject();
            for (String name : uri.getQueryParameterNames()) {
                try {
                    query.put(name, uri.getQueryParameter(name));
                } catch (JSONException e) {
                    // names are never null
                }
            }
            return query;
        }
    }
}
