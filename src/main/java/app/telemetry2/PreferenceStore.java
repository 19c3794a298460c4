/*
 * Wraps one private SharedPreferences file, giving typed reads with defaults and single-value
 * writes.
 */
package app.telemetry2;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
    public final SharedPreferences prefs;

    public PreferenceStore(Context context) {
        prefs = context.getSharedPreferences("SoltefenConfiguration.xml", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    /**
     * Returns null when the key is absent.
     */
    public String getString(String key) {
        return getString(key, null);
    }

    /**
     * Each put opens its own editor and calls apply(), which updates memory at once and writes to
     * disk asynchronously.
     */
    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
