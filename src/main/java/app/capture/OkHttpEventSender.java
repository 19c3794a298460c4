/*
 * Turns a finished OkHttp response into a RawHttpEvent and dispatches it. sendHttpEvent records
 * the end time, rebuilds the response with the network-layer headers, wraps it in OkHttpEventInfo
 * and asks the inherited getFilters for a rule; with no rule nothing is sent. Otherwise the
 * request and response bodies are copied up to the rule's maximum payload size. They are then
 * combined with the timing into a RawHttpEvent and dispatched as a PayLoad event. Either payload
 * builder falls back to an empty PayloadData on an IOException or null pointer, so the event still
 * goes out.
 */
package app.capture;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import config.ConfigNode;

import app.events2.EventData;
import app.events2.EventDispatcher;

import logging.Logger;
import logging.LoggerFactory;

import okio.Buffer;
import okio.BufferedSource;

public abstract class OkHttpEventSender extends AbstractHttpMonitor {

    public static final Logger logger = LoggerFactory.getLogger(OkHttpEventSender.class);

    public final EventDispatcher eventSink;

    public OkHttpEventSender(EventDispatcher eventSink, ConfigNode baseConfig) {
        super(baseConfig);
        this.eventSink = eventSink;
    }

    public PayloadData buildRequestPayload(Request request, String host, OkHttpEventInfo ct, int maxPayloadSize) {
        try {
            boolean truncated = false;
            long bytesWritten = 0;
            byte[] finalReqBytes = null;

            RequestBody requestBody = request.body();

            // A body of unknown length reports -1 and an absent one reports 0; both skip copying,
            // and that value is reported as the content length.
            bytesWritten = (requestBody != null ? requestBody.contentLength() : 0);

            // Only bodies up to twice the cap are serialized. With a cap of 4096, a 6000-byte body
            // is copied as its first 4096 bytes and marked truncated. A 9000-byte body is not
            // copied at all and reports a null payload, length 9000 and truncated false.
            if (bytesWritten > 0 && bytesWritten <= maxPayloadSize * 2) {
                Buffer bufferedBytes = new Buffer();
                requestBody.writeTo(bufferedBytes);

                long bytesToCopy = maxPayloadSize < bytesWritten
                        ? maxPayloadSize : bytesWritten;

                truncated = bytesWritten > maxPayloadSize;

                byte[] initialReqBytes = bufferedBytes.readByteArray(bytesToCopy);
                finalReqBytes = CaptureUtils.stripTrailingWhitespace(initialReqBytes, truncated);
            }

            Map<String, List<String>> requestHeaders = ct.getRequestHeaders();
            // The Host entry is added only when a host was given and no key spelled exactly "Host"
            // exists.
            if (host != null && requestHeaders != null && !requestHeaders.containsKey("Host")) {
                requestHeaders.put("Host", Collections.singletonList(host));
            }

            return new PayloadData(requestHeaders, finalReqBytes, bytesWritten, truncated, 0);

        } catch (IOException | NullPointerException e) {
            logger.logException('e', "failed to create requestPayLoadData", e);
            return new PayloadData();
        }
    }

    public PayloadData buildResponsePayload(Response response, OkHttpEventInfo ct, int maxPayloadSize) {
        try {
            boolean truncated = false;
            byte[] finalResBytes = null;
            long bytesWritten = 0;

            if (response != null
                    && response.body() != null
                    && response.body().source() != null) {

                BufferedSource source = response.body().source();
                // Requesting Long.MAX_VALUE makes the source buffer the whole body, so the buffer
                // size read next is the full body length rather than the declared Content-Length.
                source.request(Long.MAX_VALUE);
                bytesWritten = response.body().source().getBuffer().size();

                if (bytesWritten > 0) {
                    Buffer bufferedBytes = new Buffer();
                    long bytesToCopy = maxPayloadSize < bytesWritten
                            ? maxPayloadSize : bytesWritten;

                    truncated = bytesWritten > maxPayloadSize;
                    // copyTo reads the buffered bytes without consuming them, so the body stays
                    // readable for whoever receives the response; a 10000-byte body with a cap of
                    // 4096 yields 4096 bytes, truncated true and length 10000.
                    source.getBuffer().copyTo(bufferedBytes, 0, bytesToCopy);
                    byte[] initialResBytes = bufferedBytes.readByteArray();
                    finalResBytes = CaptureUtils.stripTrailingWhitespace(initialResBytes, truncated);
                }
            }

            return new PayloadData(ct.getResponseHeaders(), finalResBytes, bytesWritten, truncated, 0);

        } catch (IOException | NullPointerException e) {
            logger.logException('e', "failed to create responsePayLoadData", e);
            return new PayloadData();
        }
    }

    public final RawHttpEvent buildRawEvent(final OkHttpEventInfo ct,
                                       final PayloadData requestPayload,
                                       final PayloadData responsePayload) {
        String url        = ct.getUrl().toString();
        String method     = ct.getRequestMethod();
        int statusCode    = ct.fetchResponseCode();
        long responseTime = ct.getResponseTime() - ct.getRequestStartTime();

        // client type 2 = okhttp
        return new RawHttpEvent(
                url, method, statusCode,requestPayload, responsePayload, responseTime,
                ct.getRequestStartTime(), 2);
    }

    public final void sendRawEvent(final RawHttpEvent rawHttpEvent) {

        EventData eventData = new EventData("rawCapture");
        eventData.properties.put("rawhttp", rawHttpEvent);
        eventSink.dispatch(EventDispatcher.EventType.PayLoad, eventData);
    }

    public void sendHttpEvent(final Object responseObject, final String host, final long requestTimestamp) {
        // Taken before any payload work, so copying bodies does not inflate the recorded duration.
        final long currentTimestamp = System.currentTimeMillis();
        if(responseObject != null) {
            try {
                // A non-Response object fails this cast; the exception is caught below and only
                // logged.
                Response response = (Response) responseObject;
                Response.Builder responseBuilder = response.newBuilder();

                if(response.networkResponse() != null) {
                    responseBuilder.headers(response.networkResponse().headers());
                }
                response = responseBuilder.build();
                OkHttpEventInfo ct = new OkHttpEventInfo(response, requestTimestamp, currentTimestamp);
                FiltersModel filterModel = getFilters(ct);

                if(filterModel != null) {
                    PayloadData requestPayload = buildRequestPayload(response.request(), host, ct, filterModel.getMaxPayLoadSize());
                    PayloadData responsePayload = buildResponsePayload(response, ct, filterModel.getMaxPayLoadSize());
                    sendRawEvent(buildRawEvent(ct, requestPayload, responsePayload));
                }
            }catch (Exception e) {
                logger.logException('e', "SendHttpEvent Error", e);
            }

        }
    }
}
