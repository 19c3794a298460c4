/*
 * Tracks one request across the many entry points of HttpURLConnection. connect, getOutputStream
 * and every response getter stamp the start time once through markRequestStart. Header and status
 * getters then call scheduleCompletion, which has the reporter call onByteWritten after a delay.
 * getInputStream and getErrorStream wrap the body so that onDataChunk reports once it is captured.
 * Both paths end in reportCapture, whose atomic flag lets only the first report through, and
 * inputStreamRequested makes the delayed callback stand aside once a body stream has been handed
 * out.
 */
package app.capture;

import android.annotation.TargetApi;
import android.os.Build;
import logging.Logger;
import logging.LoggerFactory;
import app.telemetry2.CommonUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps a {@link HttpURLConnection}, delegating every call to it while recording
 * request headers, timings and captured bodies, which are reported through
 * {@link HttpEventReporter}.
 */
public class InstrumentedHttpUrlConnection extends HttpURLConnection implements PayloadSink, HttpTransaction {
    public static final Logger LOG = LoggerFactory.getLogger(InstrumentedHttpUrlConnection.class);

    /**
     * Copy of the request headers set through this wrapper, seeded with Host from the URL; this
     * map, not the delegate's properties, is what gets reported.
     */
    public final Map<String, List<String>> requestHeaders;
    /**
     * Limits only the request body capture; the response body limit comes from the matching rule's
     * maxPayLoadSize.
     */
    public final int maxCaptureSize;

    // Reporter through which all the captured data is reported.
    public final HttpEventReporter eventReporter;

    // Captures raw request body
    public CapturingOutputStream requestBodyCapture;
    /**
     * Zero means not yet started; markRequestStart relies on this so only the first stamp counts.
     */
    public long requestStartTime;
    /**
     * Set by scheduleCompletion and again by onDataChunk, so the later of the two wins.
     */
    public long responseTime;

    /**
     * Once true, the delayed completion callback defers to the body stream's own report;
     * getInputStream resets it when the delegate throws.
     */
    public boolean inputStreamRequested;

    public final HttpURLConnection delegate;

    /**
     * Set once and never cleared, so a connection schedules at most one completion callback.
     */
    public boolean completionScheduled;

    /**
     * Flipped once by reportCapture; the stream getters also check it so an already reported
     * request is not wrapped again.
     */
    public AtomicBoolean reported = new AtomicBoolean();

    public InstrumentedHttpUrlConnection(URL url, HttpURLConnection delegate, HttpEventReporter eventReporter, int maxCaptureSize) {
        // The superclass only needs the URL; every real operation goes to the delegate.
        super(url);
        if (delegate == null) {
            throw new NullPointerException("Internal url-connection must be provided!");
        }
        this.delegate = delegate;
        this.eventReporter = eventReporter;
        this.maxCaptureSize = maxCaptureSize;

        requestHeaders = new HashMap<String, List<String>>();
        String host = url.getHost();
        if (host != null) {
            requestHeaders.put("Host", Arrays.asList(host));
        }
    }

    @Override
    public void addRequestProperty(String field, String newValue) {
        // The delegate is called first, so a header it rejects by throwing is never added to the
        // reported map.
        delegate.addRequestProperty(field, newValue);
        // Note: Add but not set
        CaptureUtils.addHeaderValue(requestHeaders, field, newValue);
    }

    @Override
    public URL getUrl() {
        return delegate.getURL();
    }

    @Override
    public long getRequestStartTime() {
        return requestStartTime;
    }

    @Override
    public CapturingOutputStream getRequestBody() {
        return requestBodyCapture;
    }

    public final void reportCapture(byte[] resBody, long resContentLength, boolean contentCaptureComplete, int bytesWrittenForCallback) throws IOException {
        // compareAndSet lets only the first of the delayed callback and the body callback report,
        // even when they run on different threads.
        if (reported.compareAndSet(false, true)) {
            eventReporter.reportRawCapture(this, resBody, resContentLength, contentCaptureComplete, bytesWrittenForCallback);
            LOG.log('i', "Reporting HTTP request for URL %s", this.getUrl());
        } else {
            LOG.log('d', "HTTP request for URL %s is ignored since it is already reported", this.getUrl());
        }
    }

    @Override
    public void connect() throws IOException {
        // The start is stamped before the delegate connects, so the reported duration includes
        // connection setup.
        markRequestStart();
        delegate.connect();
    }

    @Override
    public void onByteWritten(int bytesWrittenForCallback) throws IOException {
        // When no body stream was requested, this reports with no response body (null, length 0,
        // not complete) and passes bytesWrittenForCallback through.
        if (!inputStreamRequested) {
            reportCapture(null, 0, false, bytesWrittenForCallback);
        } else {
            LOG.log('d', "Not reporting request for URL %s since getInputStreamCalled was called and will be reported later", this.getUrl());
        }
    }

    @Override
    public void disconnect() {
        delegate.disconnect();
    }

    @Override
    public void onDataChunk(byte[] resBody, long contentLength, boolean resBodyCaptureComplete) throws IOException {
        // The response time is taken when the captured body arrives, replacing any time set by
        // scheduleCompletion.
        responseTime = System.currentTimeMillis();
        reportCapture(resBody, contentLength, resBodyCaptureComplete, 0);
    }

    @Override
    public boolean equals(Object obj) {
        return delegate.equals(obj);
    }

    @Override
    public long getRequestContentLength() {
        // Parses the Content-Length request property through CommonUtils.parseLongOrDefault, which
        // decides the value for a missing or bad header.
        return CommonUtils.parseLongOrDefault(delegate.getRequestProperty("Content-Length"));
    }

    public final void scheduleCompletion() {
        // any method, not just get input/error stream can invoke this completion method.
        // so have to make sure not call the completion hook more than once per request.
        if (!completionScheduled && !reported.get()) {
            // Stamped here so a report that arrives without a body still has a response time for
            // its duration.
            responseTime = System.currentTimeMillis();
            // The reporter calls onByteWritten after a delay, or at once if scheduling fails.
            eventReporter.schedulePayload(this);
            completionScheduled = true;
            LOG.log('d', "Scheduled HTTP completion task for URL %s", this.getUrl());
        }
    }

    @Override
    public boolean getAllowUserInteraction() {
        return delegate.getAllowUserInteraction();
    }

    @Override
    public int getConnectTimeout() {
        return delegate.getConnectTimeout();
    }

    @Override
    public Object getContent() throws IOException {
        // Same pattern as every response getter: stamp the start if not yet set, delegate, then
        // schedule completion once.
        markRequestStart();
        Object obj = delegate.getContent();
        scheduleCompletion();
        return obj;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Object getContent(Class[] types) throws IOException {
        markRequestStart();
        Object obj = delegate.getContent(types);
        scheduleCompletion();
        return obj;
    }

    @Override
    public String getContentEncoding() {
        markRequestStart();
        String contentEncode = delegate.getContentEncoding();
        scheduleCompletion();
        return contentEncode;
    }

    @Override
    public int getContentLength() {
        markRequestStart();
        int contentLength = delegate.getContentLength();
        scheduleCompletion();
        return contentLength;
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public long getContentLengthLong() {
        markRequestStart();
        long contentLength = delegate.getContentLengthLong();
        scheduleCompletion();
        return contentLength;
    }

    @Override
    public String getContentType() {
        markRequestStart();
        String contentType = delegate.getContentType();
        scheduleCompletion();
        return contentType;
    }

    @Override
    public long getDate() {
        markRequestStart();
        long date = delegate.getDate();
        scheduleCompletion();
        return date;
    }

    @Override
    public boolean getDefaultUseCaches() {
        return delegate.getDefaultUseCaches();
    }

    @Override
    public boolean getDoInput() {
        return delegate.getDoInput();
    }

    @Override
    public boolean getDoOutput() {
        return delegate.getDoOutput();
    }

    @Override
    public InputStream getErrorStream() {
        // Set before the filter check, so a pending delayed callback defers to the stream path
        // even when the stream is returned unwrapped.
        inputStreamRequested = true;
        try {
            // An IOException from the filter lookup is caught below, and the raw error stream is
            // returned instead.
            FiltersModel f = eventReporter.getFilters(this);
            if (f != null && !reported.get()) {
                markRequestStart();
                // The wrapped stream captures up to the rule's maxPayLoadSize; a null error stream
                // from the delegate gives null.
                return eventReporter.wrapInputStream(delegate.getErrorStream(), this, f.getMaxPayLoadSize());
            }
        } catch (IOException t) {
            LOG.logThrowable('e', "getErrorStream getStatusCode error: " + t.getMessage(), t);
        }
        // Reached when the URL is filtered out, the request is already reported, or the filter
        // lookup failed.
        return delegate.getErrorStream();
    }

    @Override
    public long getExpiration() {
        markRequestStart();
        long expiration = delegate.getExpiration();
        scheduleCompletion();
        return expiration;
    }

    @Override
    public String getHeaderField(int n) {
        markRequestStart();
        String headerField = delegate.getHeaderField(n);
        scheduleCompletion();
        return headerField;
    }

    @Override
    public String getHeaderField(String name) {
        markRequestStart();
        String headerField = delegate.getHeaderField(name);
        scheduleCompletion();
        return headerField;
    }

    @Override
    public long getHeaderFieldDate(String name, long Default) {
        markRequestStart();
        long headerFieldDate = delegate.getHeaderFieldDate(name, Default);
        scheduleCompletion();
        return headerFieldDate;
    }

    @Override
    public int getHeaderFieldInt(String name, int Default) {
        markRequestStart();
        int headerFieldInt = delegate.getHeaderFieldInt(name, Default);
        scheduleCompletion();
        return headerFieldInt;
    }

    @Override
    public String getHeaderFieldKey(int n) {
        markRequestStart();
        String headerFieldKey = delegate.getHeaderFieldKey(n);
        scheduleCompletion();
        return headerFieldKey;
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public long getHeaderFieldLong(String name, long Default) {
        markRequestStart();
        long headerFieldLong = delegate.getHeaderFieldLong(name, Default);
        scheduleCompletion();
        return headerFieldLong;
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        markRequestStart();
        Map<String, List<String>> headerFields = delegate.getHeaderFields();
        scheduleCompletion();
        return headerFields;
    }

    @Override
    public long getIfModifiedSince() {
        return delegate.getIfModifiedSince();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        inputStreamRequested = true;
        // A null rule skips wrapping; the raw stream is returned after the debug log below.
        FiltersModel f = eventReporter.getFilters(this);
        try {
            if (f != null && !reported.get()) {
                markRequestStart();
                // This connection is the sink, so the wrapped stream reports the body through
                // onDataChunk.
                return eventReporter.wrapInputStream(delegate.getInputStream(), this, f.getMaxPayLoadSize());
            }
            LOG.log('d', "filtering out %s", this.getUrl().toString());
            return delegate.getInputStream();
        } catch (IOException e) {
            // No body stream (an error status): the scheduled completion reports the request.
            inputStreamRequested = false;
            throw e;
        }
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return delegate.getInstanceFollowRedirects();
    }

    @Override
    public long getLastModified() {
        markRequestStart();
        long lastModified = delegate.getLastModified();
        scheduleCompletion();
        return lastModified;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        markRequestStart();
        OutputStream originOutputStream = delegate.getOutputStream();
        // The caller writes through the capturing wrapper, so request body bytes are recorded up
        // to maxCaptureSize; a second call replaces the earlier capture.
        requestBodyCapture = eventReporter.wrapOutputStream(originOutputStream, maxCaptureSize);
        return requestBodyCapture;
    }

    @Override
    public Permission getPermission() throws IOException {
        return delegate.getPermission();
    }

    @Override
    public int getReadTimeout() {
        return delegate.getReadTimeout();
    }

    @Override
    public String getRequestMethod() {
        return delegate.getRequestMethod();
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return delegate.getRequestProperties();
    }

    @Override
    public String getRequestProperty(String field) {
        return delegate.getRequestProperty(field);
    }

    @Override
    public int getResponseCode() throws IOException {
        markRequestStart();
        int responseCode = delegate.getResponseCode();
        scheduleCompletion();
        return responseCode;
    }

    @Override
    public String getResponseMessage() throws IOException {
        markRequestStart();
        String responseMessage = delegate.getResponseMessage();
        scheduleCompletion();
        return responseMessage;
    }

    @Override
    public URL getURL() {
        return delegate.getURL();
    }

    @Override
    public boolean getUseCaches() {
        return delegate.getUseCaches();
    }

    @Override
    public int hashCode() {
        return delegate.hashCode();
    }

    @Override
    public long getResponseContentLength() {
        // Reads Content-Length from the response headers, with the same parse-or-default rule as
        // the request side.
        return CommonUtils.parseLongOrDefault(delegate.getHeaderField("Content-Length"));
    }

    @Override
    public Map<String, List<String>> getRequestHeaders() {
        // Note: returns the backing map, not a copy
        return requestHeaders;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        // Copies only the outer map from the delegate; the value lists are shared with the
        // delegate.
        return new HashMap<String, List<String>>(delegate.getHeaderFields());
    }

    public final void markRequestStart() {
        // Zero is the "not started" sentinel, so later calls leave the first timestamp alone.
        if(requestStartTime==0) {
            LOG.log('d', "Intercepted request: %s", this.getUrl());
            requestStartTime = System.currentTimeMillis();
        }
    }

    @Override
    public long getResponseTime() {
        return responseTime;
    }

    @Override
    public int fetchResponseCode() throws IOException {
        // Goes straight to the delegate without stamping or scheduling, so reading the code for a
        // report starts no new completion.
        return delegate.getResponseCode();
    }

    @Override
    public void setAllowUserInteraction(boolean newValue) {
        delegate.setAllowUserInteraction(newValue);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        delegate.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void setConnectTimeout(int timeoutMillis) {
        delegate.setConnectTimeout(timeoutMillis);
    }

    @Override
    public void setDefaultUseCaches(boolean newValue) {
        delegate.setDefaultUseCaches(newValue);
    }

    @Override
    public void setDoInput(boolean newValue) {
        delegate.setDoInput(newValue);
    }

    @Override
    public void setDoOutput(boolean newValue) {
        delegate.setDoOutput(newValue);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setIfModifiedSince(long newValue) {
        delegate.setIfModifiedSince(newValue);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        delegate.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public void setReadTimeout(int timeoutMillis) {
        delegate.setReadTimeout(timeoutMillis);
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        delegate.setRequestMethod(method);
    }

    @Override
    public void setRequestProperty(String field, String newValue) {
        delegate.setRequestProperty(field, newValue);
        ArrayList<String> values = new ArrayList<String>();
        values.add(newValue);
        // Replaces any earlier values with a one-entry list, whereas addRequestProperty appends.
        requestHeaders.put(field, values);
    }

    @Override
    public void setUseCaches(boolean newValue) {
        delegate.setUseCaches(newValue);
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    @Override
    public boolean usingProxy() {
        return delegate.usingProxy();
    }
}
