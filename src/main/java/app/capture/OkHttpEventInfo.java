/*
 * Presents a completed OkHttp response, with caller-supplied start and end timestamps, as an
 * HttpTransaction. Request details are read through response.request(), and headers on either side
 * are copied into name-to-values maps. Content lengths come from the bodies, with -1 standing for
 * no body or a failed lookup. No request body stream is offered, and getResponseTime returns the
 * end timestamp itself rather than a duration.
 */
package app.capture;

import okhttp3.Headers;
import okhttp3.Response;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import logging.Logger;
import logging.LoggerFactory;

public class OkHttpEventInfo implements HttpTransaction {
    public static final Logger logger = LoggerFactory.getLogger(OkHttpEventInfo.class);

    public final Response response;
    public final long startTime;
    public final long endTime;

    public OkHttpEventInfo(Response okHttpResponse,
                           long requestStartTime,
                           long responseEndTime) {
        response = okHttpResponse;
        startTime = requestStartTime;
        endTime = responseEndTime;
    }

    @Override
    public URL getUrl() {
        return this.response.request().url().url();
    }

    @Override
    public long getRequestStartTime() {
        return startTime;
    }

    @Override
    public CapturingOutputStream getRequestBody() {
        return null;
    }

    /**
     * Builds a new mutable HashMap with one entry per name from names(), each holding all values
     * for that name; buildRequestPayload later adds a Host entry to it. Keys keep the case names()
     * reports, so lookups in the map are case-sensitive. Null headers yield an empty map.
     */
    public Map<String, List<String>> toHeaderMap(Headers headers) {
        Map<String, List<String>> headerMap = new HashMap<String, List<String>>();
        if (headers != null) {
            Set<String> keys = headers.names();

            for (String key : keys) {
                List<String> valueList = headers.values(key);
                headerMap.put(key, valueList);
            }
        }
        return headerMap;
    }

    @Override
    public long getRequestContentLength() {
        if (this.response.request().body() == null) {
            return -1;
        }

        try {
            // OkHttp reports -1 here when the body's length is unknown, and matchesEvent treats
            // that like no body.
            return this.response.request().body().contentLength();
        } catch (IOException e) {
            logger.log('e', "request body is empty failed to get contentLength");
        }

        return -1;
    }

    /**
     * Request Method
     *
     * @return the request method in use (ex: GET)
     */
    @Override
    public String getRequestMethod() {
        return this.response.request().method();
    }

    /**
     * @return status code of the OkHttp response
     */
    @Override
    public int fetchResponseCode() {
        return this.response.code();
    }

    /**
     * @return the loaded response content length, or -1 if there is no body
     */
    @Override
    public long getResponseContentLength() {
        if (this.response.body() == null) {
            return -1;
        }
        try {
            return this.response.body().contentLength();
        } catch (Exception e) {
            logger.log('e', "reponse body is empty failed to get contentLength");
        }

        return -1;
    }

    @Override
    public Map<String, List<String>> getRequestHeaders() {
        return toHeaderMap(this.response.request().headers());
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return toHeaderMap(this.response.headers());
    }

    @Override
    public long getResponseTime() {
        // The end timestamp; buildRawEvent subtracts the start time from it to get a duration.
        return endTime;
    }
}
