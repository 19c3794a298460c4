/*
 * Sign-out operation. p casts the client to SignInClient and asks its service to sign out with the
 * client's options, with the answer coming back through a SignOutStatusCallback on this operation.
 * d returns the given Status unchanged.
 */
package app.signin;

import com.google.android.gms.common.api.Status;

import api.ApiBase;
import api.GoogleApi;
import api.Result;

final class SignOutOperation extends BaseOperation {
    SignOutOperation(GoogleApi googleApi) {
        super(googleApi);
    }

    @Override
    protected final Result d(Status status) {
        return status;
    }

    @Override
    protected final void p(ApiBase.Client client) {
        SignInClient signInClient = (SignInClient) client;
        ((SignInService) signInClient.getService()).signOut(new SignOutStatusCallback(this), signInClient.getOptions());
    }
}
