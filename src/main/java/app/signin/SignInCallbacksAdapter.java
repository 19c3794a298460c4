/*
 * Base for callbacks that handle one case. Each method throws UnsupportedOperationException, so a
 * subclass overrides only the callback it expects, and any other transaction that arrives throws.
 */
package app.signin;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public class SignInCallbacksAdapter extends SignInCallbacksStub {
    @Override
    public void onSignIn(GoogleSignInAccount account, Status status) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onRevokeStatus(Status status) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onSignOutStatus(Status status) {
        throw new UnsupportedOperationException();
    }
}
