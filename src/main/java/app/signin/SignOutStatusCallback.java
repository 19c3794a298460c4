package app.signin;

import com.google.android.gms.common.api.Status;

import java.util.Objects;

/**
 * Forwards only onSignOutStatus. Any other callback throws through SignInCallbacksAdapter.
 */
final class SignOutStatusCallback extends SignInCallbacksAdapter {
    final SignOutOperation callback;

    SignOutStatusCallback(SignOutOperation signOutOperation) {
        Objects.requireNonNull(signOutOperation);
        this.callback = signOutOperation;
    }

    @Override
    public final void onSignOutStatus(Status status) {
        this.callback.h(status);
    }
}
