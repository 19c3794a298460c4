/*
 * Turns HTTP transactions into "rawCapture" events on the event dispatcher. Connections wrap their
 * streams through wrapInputStream and wrapOutputStream so bodies are captured up to a limit. When
 * a body ends or a scheduled completion fires, reportRawCapture builds the request and response
 * payloads, the duration and the status into a RawHttpEvent. schedulePayload delays the completion
 * callback by one second, and calls it at once if scheduling fails.
 */
package app.capture;

import config.ConfigNode;
import app.events2.EventData;
import app.events2.EventDispatcher;
import logging.Logger;
import logging.LoggerFactory;
import app.tasks.TaskScheduler;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class HttpEventReporter extends AbstractHttpMonitor {
    public static final Logger logger = LoggerFactory.getLogger(HttpEventReporter.class);
    /**
     * All the events to be sent from interceptor are posted here.
     */
    public final EventDispatcher eventSink;
    public final TaskScheduler scheduler;

    public HttpEventReporter(EventDispatcher eventSink, ConfigNode configuration, TaskScheduler scheduler) {
        super(configuration);
        this.eventSink = eventSink;
        this.scheduler = scheduler;
    }

    /**
     * Wraps the given {@link InputStream} in a {@link PayloadInputStream} that
     * notifies the given {@link PayloadSink}. Returns null for a null stream.
     * 将给定的 InputStream 包装在通知给定 PayloadSink 的 PayloadInputStream 中。
     */
    public PayloadInputStream wrapInputStream(InputStream stream, PayloadSink payloadSink, int captureLimit) {
        // A null stream gives null rather than a wrapper, so a connection with no body stream
        // hands null back to its caller.
        if (stream == null) {
            return null;
        }
        PayloadInputStream capturingStream = new PayloadInputStream(stream, captureLimit);
        capturingStream.payloadSinks.add(payloadSink);
        return capturingStream;
    }

    /**
     * Obtains {@link CapturingOutputStream} which wraps the given {@link OutputStream}.
     * 获取包装给定 OutputStream 的 CapturingOutputStream
     */
    public CapturingOutputStream wrapOutputStream(OutputStream stream, int captureLimit) {
        if (stream == null) {
            return null;
        }
        return new CapturingOutputStream(stream, captureLimit);
    }

    public void reportRawCapture(HttpTransaction tran, byte[] resBody, long resContentLength,
                          boolean resBodyCaptureComplete, int bytesWrittenForCallback)
            throws IOException {
        // The request body is optional: with no wrapped output stream, the request payload carries
        // a null body, length 0 and capture not complete.
        CapturingOutputStream requestCapture = tran.getRequestBody();
        byte[] requestBody = null;
        long requestContentLength = 0;
        boolean requestCaptureComplete = false;
        if (requestCapture != null) {
            requestBody = requestCapture.getCapturedBytes();
            requestContentLength = requestCapture.getBytesWritten();
            requestCaptureComplete = requestCapture.isCaptureComplete();
        }

        // The request side is read first, but the event is built only when a rule matches; a null
        // rule drops the transaction silently.
        FiltersModel filters = getFilters(tran);
        if (filters != null) {
            EventData event = new EventData("rawCapture");

            PayloadData requestPayload = new PayloadData(tran.getRequestHeaders(), requestBody
                    , requestContentLength, requestCaptureComplete, 0);
            // Only the response payload carries the caller's bytesWrittenForCallback; the request
            // payload always passes 0.
            PayloadData responsePayload = new PayloadData(tran.getResponseHeaders(), resBody
                    , resContentLength, resBodyCaptureComplete, bytesWrittenForCallback);
            // Milliseconds between the recorded start and response times; for example, a start of
            // 1000 and a response at 1250 give 250.
            long duration = tran.getResponseTime() - tran.getRequestStartTime();

            RawHttpEvent rawHttpEvent = new RawHttpEvent(tran.getUrl().toExternalForm(),
                    tran.getRequestMethod(), tran.fetchResponseCode()
                    , requestPayload, responsePayload, duration, tran.getRequestStartTime()
                    , 1);
            event.properties.put("rawhttp", rawHttpEvent);
            eventSink.dispatch(EventDispatcher.EventType.PayLoad, event);
        }
    }

    public final void sendPayload(PayloadSink sink, int payLoadType) {
        try {
            // Exceptions from the sink, including IOExceptions raised while reporting, are logged
            // here so they never escape the scheduled task.
            sink.onByteWritten(payLoadType);
        } catch (Exception e) {
            logger.logThrowable('e', "Failed handling payload event", e);
        }
    }

    public void schedulePayload(final PayloadSink payloadSink) {
        try {
            // After one second in the Payload task group, the sink is called with type 1, which
            // reaches the connection as bytesWrittenForCallback.
            scheduler.scheduleBounded(() -> sendPayload(payloadSink, 1)
                    , TaskScheduler.TaskGroup.Payload, 1L, TimeUnit.SECONDS);
        } catch (Exception e) {
            logger.logThrowable('e', "Failed scheduling payload event", e);
            // If scheduling throws, the sink is called at once with type 2 so the completion is
            // still delivered.
            sendPayload(payloadSink, 2);
        }
    }
}
