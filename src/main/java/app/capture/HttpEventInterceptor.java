/*
 * Acts as an OkHttp interceptor that lets the request run first. Then, when the okhttp capture
 * feature flag is on and a filter rule matches the request URL, it hands the response, the host
 * and a start time taken before the call to the inherited sendHttpEvent. Errors while reporting
 * are logged and never replace the response.
 */
package app.capture;

import config.ConfigNode;
import config.FeatureFlags;
import app.events2.EventDispatcher;
import logging.Logger;
import logging.LoggerFactory;
import app.monitor.CaptureFeature;
import java.io.IOException;
import java.net.URL;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HttpEventInterceptor extends OkHttpEventSender implements Interceptor {

    public static Logger SWITCH_LOG = LoggerFactory.getLogger(InterceptorSwitch.class);

    public final FeatureFlags captureConfig;

    public HttpEventInterceptor(EventDispatcher eventSink, ConfigNode configuration, FeatureFlags captureConfig) {
        super(eventSink, configuration);
        this.captureConfig = captureConfig;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        long startTime = System.currentTimeMillis();
        // proceed runs outside the try, so network IOExceptions reach the caller unchanged; only
        // the reporting step is guarded.
        Response okResponse = chain.proceed(request);
        try {
            if (captureConfig.isEnabled(CaptureFeature.okhttpCapture)) {
                HttpUrl httpUrl = request.url();
                String host = httpUrl.host();
                URL url = httpUrl.url();
                // A null rule means the URL is filtered out, so it is only logged and no event is
                // sent.
                if (getFiltersForUrl(url) == null) {
                    SWITCH_LOG.log('d', "Filter out url %s", url.toString());
                } else {
                    sendHttpEvent(okResponse, host, startTime);
                }
            }
        } catch (Throwable e) {
            SWITCH_LOG.logThrowable('e', "field to send http event", e);
        }

        return okResponse;
    }
}
