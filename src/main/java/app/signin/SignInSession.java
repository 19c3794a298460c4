/*
 * Process-wide holder of the signed-in account and options, backed by the SignInStorage singleton.
 * It loads both from storage once, when first created. clear and saveCredentials update storage
 * and the in-memory fields together while holding the instance lock.
 */
package app.signin;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public final class SignInSession {
    private static SignInSession instance;

    final SignInStorage store;

    GoogleSignInAccount account;

    GoogleSignInOptions options;

    private SignInSession(Context context) {
        store = SignInStorage.getInstance(context);
        this.account = store.getSavedAccount();
        this.options = store.getSavedOptions();
    }

    public static synchronized SignInSession getInstance(Context context) {
        // Passes the application context, so the singleton keeps that rather than the caller's
        // context.
        return getOrCreate(context.getApplicationContext());
    }

    private static synchronized SignInSession getOrCreate(Context context) {
        // Later calls return the first instance, whatever context they pass.
        if (instance != null)
            return instance;
        instance = new SignInSession(context);
        return instance;
    }

    public final synchronized void clear() {
        this.store.clear();
        this.account = null;
        this.options = null;
    }

    public final synchronized void saveCredentials(GoogleSignInOptions signInOptions, GoogleSignInAccount signInAccount) {
        this.store.saveDefaultAccount(signInAccount, signInOptions);
        this.account = signInAccount;
        this.options = signInOptions;
    }
}
