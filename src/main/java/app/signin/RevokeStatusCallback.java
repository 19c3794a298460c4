/*
 * Forwards only the revoke status to the owning RevokeOperation's h; the other callbacks keep the
 * adapter's throwing defaults.
 */
package app.signin;

import com.google.android.gms.common.api.Status;

import java.util.Objects;

final class RevokeStatusCallback extends SignInCallbacksAdapter {
    final RevokeOperation operation;

    RevokeStatusCallback(RevokeOperation operation) {
        Objects.requireNonNull(operation);
        this.operation = operation;
    }

    @Override
    public final void onRevokeStatus(Status status) {
        this.operation.h(status);
    }
}
