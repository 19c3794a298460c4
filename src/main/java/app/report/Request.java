/*
 * Holds the report request metadata and moves it between processes as a Parcel. Data keeps fixed
 * identity fields, a replaceable report URL and token, and two token maps that addMetadata fills.
 * The report host's tokens become HTTP headers and the additional host's become query parameters
 * of each upload. addMetadata, getParams, getHeaders and writeToParcel share the instance lock, so
 * copies and parcel writes see a consistent set.
 */
package app.report;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Report requests: their agent metadata.
 */
public final class Request {

    /**
     * Private, so the class serves only as a holder for Data.
     */
    private Request() {
    }

    /**
     * The agent metadata (registry plugin 26) that travels with every report request: the report
     * URL (name), the application id, the session, the SDK version, the tokens the report server
     * hands back (sent with the next uploads as headers; the additional host's as parameters) and
     * the clse token.
     */
    public static class Data implements EventManager.RequestData, Parcelable {

        public final String appId;
        public final String sessionId;
        public final String sdkVersion;
        public final String userAgent;
        public final JSONObject userProperties;
        /**
         * The synchronized methods touch these maps under the instance lock, and readers get
         * copies through getParams and getHeaders.
         */
        public final Map<String, String> headers = new HashMap<>();
        public final Map<String, String> params = new HashMap<>();
        public final List<String> tags = new ArrayList<>();
        /**
         * Volatile so a URL or token set on one thread is seen by the next request built on
         * another, without taking the lock.
         */
        public volatile String name;
        public volatile String token;

        public Data(String reportUrl, String appId, String sessionId, String sdkVersion, String userAgent,
                    JSONObject userProperties) {
            this.name = reportUrl;
            this.appId = appId;
            this.sessionId = sessionId;
            this.sdkVersion = sdkVersion;
            this.userAgent = userAgent;
            this.userProperties = userProperties;
        }

        /** Merges the server's tokens: the report host's into the headers, the additional host's into the params. */
        public synchronized void addMetadata(Map<String, String> tokens, boolean primary) {
            (primary ? headers : params).putAll(tokens);
        }

        @Override
        public String getSessionId() {
            return sessionId;
        }

        @Override
        public String getUserAgent() {
            return userAgent;
        }

        @Override
        public synchronized Map<String, String> getParams() {
            // A copy made under the lock, so callers such as HttpUploadClient.part can iterate it
            // while addMetadata merges new tokens.
            return new HashMap<>(params);
        }

        @Override
        public synchronized Map<String, String> getHeaders() {
            return new HashMap<>(headers);
        }

        @Override
        public String getReportUrl() {
            return name;
        }

        @Override
        public void setReportUrl(String reportUrl) {
            this.name = reportUrl;
        }

        @Override
        public List<byte[]> getPayloads() {
            // Returns a new empty list on every call, because this metadata holds no payloads.
            return new ArrayList<>();
        }

        @Override
        public List<String> getTags() {
            // Returns the live list, not a copy, so tags added through it are written by the next
            // writeToParcel.
            return tags;
        }

        @Override
        public JSONObject getJsonPayload() {
            return userProperties;
        }

        /** The clse token (setToken). */
        @Override
        public String getToken() {
            return token;
        }

        @Override
        public String getSdkVersion() {
            return sdkVersion;
        }

        /** The application id. */
        @Override
        public String getAppId() {
            return appId;
        }

        @Override
        public String getStatus() {
            return null;
        }

        @Override
        public boolean isOptedOut() {
            return false;
        }

        @Override
        public String getIntegrationId() {
            return null;
        }

        @Override
        public void setToken(String apiToken) {
            this.token = apiToken;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public synchronized void writeToParcel(Parcel out, int flags) {
            // The write order must match the read order in createFromParcel field for field: name,
            // appId, sessionId, sdkVersion, userAgent, properties, token, headers, params, tags.
            out.writeString(name);
            out.writeString(appId);
            out.writeString(sessionId);
            out.writeString(sdkVersion);
            out.writeString(userAgent);
            // The properties travel as JSON text; a null object is written as a null string and
            // read back as null.
            out.writeString(userProperties != null ? userProperties.toString() : null);
            out.writeString(token);
            writeMap(out, headers);
            writeMap(out, params);
            out.writeStringList(tags);
        }

        public static void writeMap(Parcel out, Map<String, String> map) {
            // The count goes first so readMap knows how many key and value pairs follow; an empty
            // map writes just 0.
            out.writeInt(map.size());
            for (Map.Entry<String, String> entry : map.entrySet()) {
                out.writeString(entry.getKey());
                out.writeString(entry.getValue());
            }
        }

        public static void readMap(Parcel in, Map<String, String> map) {
            // Reads count pairs in written order, so a count of 2 reads key, value, key, value.
            // The entries are added to whatever the given map already holds.
            for (int i = in.readInt(); i > 0; i--) {
                map.put(in.readString(), in.readString());
            }
        }

        public static final Creator<Data> CREATOR = new Creator<Data>() {
            @Override
            public Data createFromParcel(Parcel in) {
                String name = in.readString();
                String appId = in.readString();
                String sessionId = in.readString();
                String sdkVersion = in.readString();
                String userAgent = in.readString();
                String properties = in.readString();
                JSONObject userProperties = null;
                try {
                    userProperties = properties != null ? new JSONObject(properties) : null;
                } catch (JSONException e) {
                    // written by writeToParcel from a JSONObject, so it parses
                }
                // The constructor sets only the identity fields; the token and the maps are filled
                // afterwards, in the same order they were written.
                Data data = new Data(name, appId, sessionId, sdkVersion, userAgent, userProperties);
                data.token = in.readString();
                readMap(in, data.headers);
                readMap(in, data.params);
                in.readStringList(data.tags);
                return data;
            }

            @Override
            public Data[] newArray(int size) {
                return new Data[size];
            }
        };
    }
}
