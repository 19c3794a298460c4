/*
 * Turns one captured HTTP exchange into JSON: fixed URL, method, status and timing keys, plus a
 * "request" and a "response" object built by sideToJson. Each side holds its headers, its body
 * decoded as UTF-8 and cut to maxPayloadSize bytes, a truncation flag and the content length.
 */
package app.telemetry;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.capture.PayloadData;
import app.capture.RawHttpEvent;
import app.event.JsonSupplier;
import app.telemetry2.JsonUtils;

/**
 * A captured HTTP exchange as the payload event's description (EventInfo capture): URL, method,
 * status, timing, and each side's headers and body, bodies cut to maxPayloadSize bytes.
 */
public class PayloadInfo implements JsonSupplier {

    public final RawHttpEvent exchange;
    public final int maxPayloadSize;

    public PayloadInfo(RawHttpEvent exchange, int maxPayloadSize) {
        this.exchange = exchange;
        this.maxPayloadSize = maxPayloadSize;
    }

    @Override
    public JSONObject create() {
        JSONObject json = new JSONObject();
        JsonUtils.safePut(json, "url", exchange.getUrl());
        JsonUtils.safePut(json, "method", exchange.getMethod());
        JsonUtils.safePut(json, "statusCode", exchange.getStatusCode());
        JsonUtils.safePut(json, "duration", exchange.getDurationMillis());
        JsonUtils.safePut(json, "timestamp", exchange.getStartTime());
        JsonUtils.safePut(json, "request", sideToJson(exchange.getRequestPayload()));
        JsonUtils.safePut(json, "response", sideToJson(exchange.getResponsePayload()));
        return json;
    }

    public final JSONObject sideToJson(PayloadData data) {
        // A side with no captured data is passed on as null.
        if (data == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        if (data.getHeaders() != null) {
            JSONObject headers = new JSONObject();
            for (Map.Entry<String, List<String>> header : data.getHeaders().entrySet()) {
                // Each header maps to an array holding all of its values.
                JsonUtils.safePut(headers, header.getKey(), new JSONArray(header.getValue()));
            }
            JsonUtils.safePut(json, "headers", headers);
        }
        byte[] body = data.getPayload();
        if (body != null) {
            // For example, a 5000-byte body with a 1024 limit keeps the first 1024 bytes and sets
            // "truncated" to true, even if the capture itself was not truncated.
            int length = Math.min(body.length, maxPayloadSize);
            JsonUtils.safePut(json, "body", new String(body, 0, length, StandardCharsets.UTF_8));
            JsonUtils.safePut(json, "truncated", data.isTruncated() || length < body.length);
        }
        // Written whether or not a body was captured.
        JsonUtils.safePut(json, "contentLength", data.getContentLength());
        return json;
    }
}
