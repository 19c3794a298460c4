/*
 * Forwards only the sign-out status to the owning SignOutOperation's h; the other callbacks keep
 * the adapter's throwing defaults, so any other call throws.
 */
package app.signin;

import com.google.android.gms.common.api.Status;

import java.util.Objects;

final class SignOutStatusCallback extends SignInCallbacksAdapter {
    final SignOutOperation operation;

    SignOutStatusCallback(SignOutOperation signOutOperation) {
        Objects.requireNonNull(signOutOperation);
        this.operation = signOutOperation;
    }

    @Override
    public final void onSignOutStatus(Status status) {
        this.operation.h(status);
    }
}
