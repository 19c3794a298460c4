/*
 * Binds every subclass operation to Api.SIGN_IN_API and the given GoogleApi through the superclass
 * constructor.
 */
package app.signin;

import api.GoogleApi;
import auth.Api;

abstract class BaseOperation extends com.google.android.gms.common.api.internal.a_2 {
    public BaseOperation(GoogleApi googleApi) {
        super(Api.SIGN_IN_API, googleApi);
    }
}
