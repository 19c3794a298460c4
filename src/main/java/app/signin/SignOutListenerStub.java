/*
 * Maps incoming binder transactions onto SignOutListener: code 1 calls onRevoke, code 2 calls
 * onSignOut, and any other code returns false.
 */
package app.signin;

import android.os.Parcel;

import base.BinderStub;
import encoded.strings.StringDecoder;

public abstract class SignOutListenerStub extends BinderStub implements SignOutListener {
    public SignOutListenerStub() {
        super(StringDecoder.decode("JkwY"));
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 1:
                this.onRevoke();
                break;
            case 2:
                this.onSignOut();
                break;
            default:
                return false;
        }

        // Handled codes return true without reading the data parcel or writing to the reply.
        return true;
    }
}
