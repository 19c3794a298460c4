/*
 * Stores sign-in data in one SharedPreferences file. A static lock guards creation of the single
 * instance, and a per-instance lock wraps every read and write. Accounts and options are stored as
 * JSON strings under keys that composeKey builds from a prefix and a user id, and the id is kept
 * under its own key. Reading an entry first looks up that id, then the JSON.
 */
package app.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import common.Preconditions;

import encoded.strings.StringDecoder;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class SignInStorage {
    private static final Lock instanceLock = new ReentrantLock();
    private static SignInStorage instance;
    private final Lock lock = new ReentrantLock();
    private final SharedPreferences preferences;

    SignInStorage(Context context) {
        // Mode 0 opens the preferences file private to the app.
        preferences = context.getSharedPreferences(StringDecoder.decode("Jkwx"), 0);
    }


    public static SignInStorage getInstance(Context context) {
        Preconditions.checkNotNull(context);
        instanceLock.lock();
        try {
            if (instance == null) {
                // The instance is built from the application context, and later calls reuse it
                // whatever context they pass.
                instance = new SignInStorage(context.getApplicationContext());
            }
            return instance;
        } finally {
            instanceLock.unlock();
        }
    }

    private static final String composeKey(String extra, String userId) {
        // Joins a prefix, a fixed separator and the user id into one preference key.
        return extra + StringDecoder.decode("JkwJ") + userId;
    }

    public void clear() {
        lock.lock();
        try {
            // Removes every key in the file, including the saved ids and the refresh token.
            preferences.edit().clear().apply();
        } finally {
            lock.unlock();
        }
    }

    public GoogleSignInAccount getSavedAccount() {
        String id = this.readString(StringDecoder.decode("JkwX"));
        GoogleSignInAccount account = null;
        // A missing or empty id stops the lookup and returns null.
        if (!TextUtils.isEmpty(id)) {
            String json = this.readString(composeKey(StringDecoder.decode("Jkw4"), id));
            if (json != null) {
                try {
                    // Malformed JSON is caught and leaves the account null.
                    account = GoogleSignInAccount.Z(json);
                } catch (JSONException e) {
                }
            }
        }

        return account;
    }

    /**
     * Mirrors getSavedAccount with its own keys: a missing id, missing JSON or JSON that cannot be
     * parsed all give null.
     */
    public GoogleSignInOptions getSavedOptions() {
        String id = this.readString(StringDecoder.decode("Jkwp"));
        GoogleSignInOptions options = null;
        if (!TextUtils.isEmpty(id)) {
            String json = this.readString(composeKey(StringDecoder.decode("JkwR"), id));
            if (json != null) {
                try {
                    options = GoogleSignInOptions.X(json);
                } catch (JSONException e) {
                }
            }
        }

        return options;
    }

    public String getSavedRefreshToken() {
        return this.readString(StringDecoder.decode("Jkwa"));
    }

    public void saveDefaultAccount(GoogleSignInAccount account, GoogleSignInOptions options) {
        Preconditions.checkNotNull(account);
        Preconditions.checkNotNull(options);
        // The account's a0 value is stored on its own as the id and also becomes the suffix of
        // both JSON keys.
        String userId = account.a0();
        this.writeString(StringDecoder.decode("Jkwk"), userId);
        Preconditions.checkNotNull(account);
        Preconditions.checkNotNull(options);
        String id = account.a0();
        // Each write is a separate apply, so the id and the two JSON entries are not committed as
        // one unit.
        this.writeString(composeKey(StringDecoder.decode("Jkwn"), id), account.b0());
        this.writeString(composeKey(StringDecoder.decode("Jkww"), id), options.b0());
    }

    protected final String readString(String key) {
        lock.lock();
        try {
            // Returns null when the key is absent.
            return preferences.getString(key, null);
        } finally {
            lock.unlock();
        }
    }

    protected final void writeString(String key, String json) {
        lock.lock();
        try {
            preferences.edit().putString(key, json).apply();
        } finally {
            lock.unlock();
        }
    }
}
