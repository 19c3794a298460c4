/*
 * Receives binder transactions for SignInCallbacks and turns each into a method call. Code 101
 * carries an account and then a status for onSignIn, 102 carries a status for onRevokeStatus, and
 * 103 carries a status for onSignOutStatus.
 */
package app.signin;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import base.BinderStub;
import base.ParcelHelper;
import encoded.strings.StringDecoder;

public abstract class SignInCallbacksStub extends BinderStub implements SignInCallbacks {
    public SignInCallbacksStub() {
        super(StringDecoder.decode("Jkw3"));
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 101: {
                // Fields are read in the order the sender wrote them, so the account must come
                // before the status.
                GoogleSignInAccount account = (GoogleSignInAccount) ParcelHelper.readParcelable(data, GoogleSignInAccount.CREATOR);
                Status status = (Status) ParcelHelper.readParcelable(data, Status.CREATOR);
                ParcelHelper.enforceNoDataAvail(data);
                this.onSignIn(account, status);
                break;
            }
            case 102: {
                Status status = (Status) ParcelHelper.readParcelable(data, Status.CREATOR);
                ParcelHelper.enforceNoDataAvail(data);
                this.onRevokeStatus(status);
                break;
            }
            case 103: {
                Status status = (Status) ParcelHelper.readParcelable(data, Status.CREATOR);
                ParcelHelper.enforceNoDataAvail(data);
                this.onSignOutStatus(status);
                break;
            }
            default:
                // Unknown codes return false without touching the reply, which leaves the
                // transaction unhandled here.
                return false;
        }

        // Reached only after a handled code, and marks the reply as having no exception.
        reply.writeNoException();
        return true;
    }
}
