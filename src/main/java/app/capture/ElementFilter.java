package app.capture;

import de.c0_2;
import de.e0_2;
import de.w_2;

/**
 * Pass-through: sends the request on unchanged and returns the result as is.
 */
public class ElementFilter implements w_2 {

    @Override
    public e0_2 intercept(w_2.a_2 chain) {
        c0_2 request = chain.e();
        return chain.a(request);
    }
}
