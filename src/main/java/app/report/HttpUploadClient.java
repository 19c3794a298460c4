/*
 * Sends report parts to the report server and fetches the configuration, each as one blocking
 * HttpURLConnection call. The send methods build an ordered query map through part and event and
 * hand it to post. post looks up the upload path in the WebView bridge's JS context and calls
 * request. request appends every non-null query entry URL-encoded, sets the data's headers, writes
 * the body and reads the answer. The report URL, parameters and headers are read from data on each
 * call.
 */
package app.report;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import agent.core.HybridWebViewBridge;
import app.events2.EventType;
import app.network.ResponseListener;
import config.AppSettings;
import logging.Logger;
import logging.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The report server's HTTP client over HttpURLConnection. The base is the report URL
 * (RequestData.getReportUrl(): reportUrl + "/" + CUID, or the additional report URL); uploads go to the
 * web side's report path, POST {base} + the WebView bridge's mobileReportURI (without CUID), the
 * configuration comes from GET {base}/thickclient/config/{appId}. Each part's description goes in
 * the query, the server's tokens as headers.
 */
public class HttpUploadClient implements UploadClient {

    public static final Logger LOG = LoggerFactory.getLogger(HttpUploadClient.class);
    /**
     * Used for both the connect and the read timeout, so a call can wait about 15 s for each.
     */
    public static final int TIMEOUT_MS = 15000;

    /**
     * Read on every request rather than copied, so a new report URL from setReportUrl, or tokens
     * merged by addMetadata, show in the next upload.
     */
    public final EventManager.RequestData data;
    public final AppSettings keySource;

    public HttpUploadClient(EventManager.RequestData data, AppSettings keySource) {
        this.data = data;
        this.keySource = keySource;
    }

    public String baseUrl() {
        // A report URL R gives R/thickclient/, and fetchConfiguration then adds config/ and the
        // encoded app id.
        return data.getReportUrl() + "/thickclient/";
    }

    /** The configuration JSON, or an IOException (its message tells why) when none came back. */
    public String fetchConfiguration() throws IOException {
        Response response = request("GET", baseUrl() + "config/" + encode(data.getAppId()), new LinkedHashMap<>(),
                null, null);
        // Integer division picks the status class: 200 or 204 give 2 and pass, while 304 or 404
        // throw with the status and body. ConfigFetcher passes that message on as the failure
        // text.
        if (response.status / 100 != 2) {
            throw new IOException("HTTP " + response.status + " " + response.body);
        }
        return response.body;
    }

    @Override
    public boolean sendMetadata(byte[] bytes, String sessionId, int numEventsInBatch, String storageKey, int type,
                                ResponseListener listener, String integrationId, boolean beginning) {
        Map<String, String> query = part(type == 1 ? "batchSnapshot" : "batchMetadata", sessionId, integrationId);
        query.put("numEventsInBatch", String.valueOf(numEventsInBatch));
        query.put("storageKey", storageKey);
        query.put("phase", beginning ? "begin" : "end");
        return post(query, bytes, "application/octet-stream", listener);
    }

    @Override
    public boolean sendData(byte[] bytes, String sessionId, int eventNumber, String storageKey, UUID correlationId,
                            ResponseListener listener, String integrationId) {
        Map<String, String> query = part("snapshot", sessionId, integrationId);
        query.put("eventNumber", String.valueOf(eventNumber));
        query.put("storageKey", storageKey);
        // A null correlation id leaves the value null, and request drops null entries, so the
        // parameter is then left out.
        query.put("correlationUUID", correlationId != null ? correlationId.toString() : null);
        return post(query, bytes, "application/octet-stream", listener);
    }

    /** An unencrypted snapshot: it carries the challenge key in place of a storage key. */
    @Override
    public boolean sendDataWithKey(byte[] bytes, String sessionId, int eventNumber, UUID correlationId,
                                   ResponseListener listener, String integrationId) {
        // The challenge key takes the storageKey slot; without a key source it is null and the
        // parameter is dropped.
        return sendData(bytes, sessionId, eventNumber, keySource != null ? keySource.getChallengeKey() : null,
                correlationId, listener, integrationId);
    }

    @Override
    public boolean sendJsonMetadata(byte[] bytes, String sessionId, int eventNumber, EventType type, String storageKey,
                                    UUID correlationId, String encryption, Object extra, String integrationId,
                                    boolean compressed) {
        Map<String, String> query = event("metadata", sessionId, eventNumber, type, correlationId, encryption,
                integrationId);
        query.put("storageKey", storageKey);
        query.put("compressed", String.valueOf(compressed));
        // No listener is passed, so the caller learns the outcome only from the returned flag.
        return post(query, bytes, "application/octet-stream", null);
    }

    @Override
    public boolean sendJsonEvents(String json, String sessionId, int eventNumber, EventType type, UUID correlationId,
                                  String encryption, Object extra, String integrationId) {
        Map<String, String> query = event("event", sessionId, eventNumber, type, correlationId, encryption,
                integrationId);
        return post(query, json.getBytes(StandardCharsets.UTF_8), "application/json", null);
    }

    public Map<String, String> event(String part, String sessionId, int eventNumber, EventType type,
                                     UUID correlationId, String encryption, String integrationId) {
        Map<String, String> query = part(part, sessionId, integrationId);
        query.put("eventNumber", String.valueOf(eventNumber));
        query.put("type", type != null ? type.name() : null);
        query.put("correlationUUID", correlationId != null ? correlationId.toString() : null);
        query.put("encryption", encryption);
        return query;
    }

    public Map<String, String> part(String part, String sessionId, String integrationId) {
        // Copying the data's parameters into a LinkedHashMap puts them first in the URL, and the
        // keys put after them replace any parameter of the same name. Example: params {a=1} and
        // part("snapshot", "s1", null) give ?a=1&part=snapshot&sessionId=s1.
        Map<String, String> query = new LinkedHashMap<>(data.getParams());
        query.put("part", part);
        query.put("sessionId", sessionId);
        query.put("integrationId", integrationId);
        return query;
    }

    /** True on a 2xx answer; the listener, where given, gets the answer either way. */
    public boolean post(Map<String, String> query, byte[] body, String contentType, ResponseListener listener) {
        HybridWebViewBridge.JsBridge web = new HybridWebViewBridge.JsBridge();
        // The bridge is set up with the URL-encoded app id, and its JS context JSON supplies
        // config.mobileReportURI, the upload path appended to the report URL.
        web.update(encode(data.getAppId()), "", null, null, false, false);
        try {
            String path = new JSONObject(web.buildJsContext()).getJSONObject("config").getString("mobileReportURI");
            Response response = request("POST", data.getReportUrl() + path, query, body, contentType);
            if (listener != null) {
                listener.onResponse(response.status, response.body);
            }
            // The listener sees every status that came back, but only a 2xx answer counts as
            // success, so a 500 reaches the listener and still returns false.
            return response.status / 100 == 2;
        } catch (IOException | JSONException e) {
            LOG.log('w', "upload of %s failed: %s", query.get("part"), e.getMessage());
            return false;
        }
    }

    public Response request(String method, String url, Map<String, String> query, byte[] body, String contentType)
            throws IOException {
        StringBuilder full = new StringBuilder(url);
        char separator = '?';
        for (Map.Entry<String, String> entry : query.entrySet()) {
            // Null values are skipped and the separator becomes & after the first written pair, so
            // {a=1, b=null, c=2} gives url?a=1&c=2.
            if (entry.getValue() != null) {
                full.append(separator).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
                separator = '&';
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(full.toString()).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            for (Map.Entry<String, String> header : data.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // The body length is known, so it is streamed with a fixed Content-Length instead
                // of being buffered by the connection first.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above carry their text in the error stream, which may be null
            // when the server sent none; the body then reads as empty.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new Response(status, in != null ? read(in) : "");
        } finally {
            connection.disconnect();
        }
    }

    public static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns -1 at the end of stream; try-with-resources closes the
            // stream either way.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    public static String encode(String value) {
        try {
            // String.valueOf turns a null into the text null rather than throwing.
            // UnsupportedEncodingException is an IOException, but every Java platform supports
            // UTF-8, so the rethrow is not expected to run.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Response {
        public final int status;
        public final String body;

        public Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }
}
