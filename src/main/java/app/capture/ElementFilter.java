/*
 * An OkHttp interceptor that hands each request on down the chain unchanged and returns whatever
 * response comes back.
 */
package app.capture;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class ElementFilter implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        return chain.proceed(request);
    }
}
