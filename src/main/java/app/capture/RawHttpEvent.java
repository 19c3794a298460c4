/*
 * Holds one captured HTTP exchange: URL, method, status code, both payloads, duration, start time
 * and the client type that produced it. Only url can change after construction, through setUrl.
 * The constructor accepts client types 1 and 2 and throws IllegalArgumentException for any other
 * value.
 */
package app.capture;

public class RawHttpEvent {
    /**
     * Not final, unlike the other fields, so setUrl can replace it after construction.
     */
    public String url;

    public final String method;
    public final PayloadData requestPayload;
    public final PayloadData responsePayload;

    public final int statusCode;
    /**
     * OkHttpEventSender fills this with the end timestamp minus the start timestamp.
     */
    public final long durationMillis;
    public final long startTime;

    public final int clientType;

    public RawHttpEvent(String url,
                        String method,
                        final int statusCode,
                        PayloadData requestPayload,
                        PayloadData responsePayload,
                        long durationMillis,
                        long startTime,
                        int clientType) {
        this.url = url;
        this.method = method;
        this.statusCode = statusCode;
        this.requestPayload = requestPayload;
        this.responsePayload = responsePayload;
        this.durationMillis = durationMillis;
        this.startTime = startTime;
        // 1 = javanet, 2 = okhttp
        if (clientType != 1
                && clientType != 2) {
            throw new IllegalArgumentException("Supporting only javanet and okhttp");
        }
        this.clientType = clientType;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return this.method;
    }

    public PayloadData getRequestPayload() {
        return this.requestPayload;
    }

    public PayloadData getResponsePayload() {
        return this.responsePayload;
    }

    public int getClientType() {
        return this.clientType;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public String getUrl() {
        return this.url;
    }

    @Override
    public String toString() {
        // Status code and client type are left out, and payloads print with the Object toString
        // inherited by PayloadData, since that class does not override it.
        return String.format("[url=%s; method=%s; request=%s; response=%s; duration=%d; startTime=%d]", this.url, this.method, this.requestPayload,
                this.responsePayload, this.durationMillis, this.startTime);
    }
}
