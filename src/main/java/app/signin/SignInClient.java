/*
 * GmsClient for the sign-in service. The constructor copies the supplied options into a builder,
 * or starts an empty one. It passes ClientIds.getClientId() to the builder's e and each scope from
 * the client settings to its d, then keeps the built options. getOptions hands those options to
 * the revoke and sign-out operations, and getSignInIntent passes them to SignInApi.
 */
package app.signin;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import api.GoogleApi;
import base.ClientIds;
import common.ClientSettings;
import common.GmsClient;
import encoded.strings.StringDecoder;

import java.util.Iterator;

public final class SignInClient extends GmsClient {
    private final GoogleSignInOptions options;

    public SignInClient(Context context, Looper looper, ClientSettings settings, GoogleSignInOptions options, GoogleApi.ConnectionCallbacks connectionCallbacks, GoogleApi.OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 91, settings, connectionCallbacks, connectionFailedListener);
        // 先创造一个options的编辑
        GoogleSignInOptions.a_2 builder = options != null ? new GoogleSignInOptions.a_2(options) : new GoogleSignInOptions.a_2();
        builder.e(ClientIds.getClientId());
        // The empty check only skips the loop; an empty scope set adds nothing either way.
        if (!settings.getScopes().isEmpty()) {
            Iterator iterator = settings.getScopes().iterator();

            while (iterator.hasNext()) {
                Scope scope = (Scope) iterator.next();
                builder.d(scope);
            }
        }

        // 然后构建这个options
        this.options = builder.a();
    }

    @Override
    protected final String getServiceDescriptor() {
        return StringDecoder.decode("Jkwc");
    }

    @Override
    protected final String getStartServiceAction() {
        return StringDecoder.decode("JkwA");
    }

    @Override
    public final boolean requiresSignIn() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 12451000;
    }

    /**
     * Returns the sign-in options built for this client, including the requested scopes.
     */
    public final GoogleSignInOptions getOptions() {
        return this.options;
    }

    @Override
    public final Intent getSignInIntent() {
        return SignInApi.getSignInIntent(this.getContext(), this.options);
    }

    @Override
    protected final IInterface createServiceInterface(IBinder binder) {
        // A null binder yields no service interface.
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(StringDecoder.decode("JkwW"));
        // A local SignInService in this process is used directly; otherwise the binder is wrapped
        // in a new SignInService.
        return local instanceof SignInService ? (SignInService) local : new SignInService(binder);
    }
}
