package app.capture;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Captured body plus headers; contentLength is the original size and can exceed payload.length
 * when truncated.
 */
public class PayloadData {
    public final Map<String, List<String>> headers;
    public final byte[] payload;
    public final long contentLength;
    public final boolean truncated;
    /**
     * OkHttpEventSender passes 0; HttpEventReporter passes 0 for the request and the completion callback type for the response.
     */
    public final int flags;

    /**
     * Empty result for failed captures: no payload, length 0 and empty headers.
     */
    public PayloadData() {
        this.headers = new HashMap<String, List<String>>(0);
        this.payload = null;
        this.contentLength = 0;
        this.truncated = false;
        this.flags = 0;
    }

    public PayloadData(Map<String, List<String>> headers,
                       byte[] payload,
                       long contentLength,
                       boolean truncated,
                       int flags) {
        this.headers = headers;
        this.payload = payload;
        this.contentLength = contentLength;
        this.truncated = truncated;
        this.flags = flags;
    }

    /**
     * Get the headers for this event.
     */
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    /**
     * Get the captured payload bytes for this event, which may be cut off
     * when the content is larger than the capture limit.
     *
     * @see PayloadData#isTruncated()
     */
    public byte[] getPayload() {
        return payload;
    }

    public int getFlags() {
        return flags;
    }
    /**
     * <p> Get the Content Length of the original data in the network associated with. </p>
     *
     * <p> Useful to check if request/response payload is more than Max allowed Payload
     * size. </p>
     *
     * @return length of the content written/returned
     */
    public long getContentLength() {
        return contentLength;
    }

    public boolean isTruncated() {
        return truncated;
    }
}
