/*
 * Binder interface that reports sign-in results and revoke and sign-out statuses;
 * SignInCallbacksStub dispatches incoming transactions to these methods.
 */
package app.signin;

import android.os.IInterface;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public interface SignInCallbacks extends IInterface {
    void onSignIn(GoogleSignInAccount account, Status status);

    void onRevokeStatus(Status status);

    void onSignOutStatus(Status status);
}
