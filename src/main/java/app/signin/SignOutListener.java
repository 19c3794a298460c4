/*
 * Binder callback interface with two notifications, sign-out and revoke, which SignOutListenerStub
 * dispatches.
 */
package app.signin;

import android.os.IInterface;

public interface SignOutListener extends IInterface {
    void onSignOut();

    void onRevoke();
}
