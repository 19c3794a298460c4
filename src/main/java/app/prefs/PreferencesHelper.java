/*
 * Reads and writes typed values in a namespaced store reached through NativeBridge, and moves
 * single values out of the app's default SharedPreferences into that store. The plain put, get,
 * save and remove methods only forward to NativeBridge. The migrating getters first look up the
 * same key in SharedPreferences. When it is present, they write it into the namespace, save the
 * namespace and then delete the legacy entry, so later calls read only the namespaced value.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.init.AppContext;
import app.init.NativeBridge;

public class PreferencesHelper {

    public static void putString(
            String propertyNamespace,
            String propertyName,
            String value) {

        NativeBridge.putString(propertyNamespace, propertyName, value);
    }

    public static void putBool(
            String propertyNamespace,
            String propertyName,
            boolean value) {

        NativeBridge.putBool(propertyNamespace, propertyName, value);
    }

    public static void putDouble(
            String propertyNamespace,
            String propertyName,
            double value) {

        NativeBridge.putDouble(propertyNamespace, propertyName, value);
    }

    public static void putInt(
            String propertyNamespace,
            String propertyName,
            int value) {

        NativeBridge.putInt(propertyNamespace, propertyName, value);
    }

    public static void save(String propertyNamespace) {
        NativeBridge.save(propertyNamespace);
    }

    public static boolean getBool(
            String propertyNamespace,
            String propertyName,
            boolean defaultValue) {
        return NativeBridge.getBool(
                propertyNamespace, propertyName, defaultValue);
    }

    /**
     * Returns the legacy boolean if SharedPreferences holds the key, and otherwise the namespaced
     * value or defaultValue. Once migrated, the legacy entry is gone, so later calls fall through
     * to the namespace.
     */
    public static boolean getBoolWithMigration(
            String propertyNamespace,
            String propertyName,
            boolean defaultValue) {
        return migrateBool(
                propertyNamespace, propertyName, defaultValue);
    }

    /**
     * String counterpart of the boolean migration, with the same order of steps.
     */
    public static String getStringWithMigration(
            String propertyNamespace,
            String propertyName,
            String defaultValue) {
        return migrateString(
                propertyNamespace, propertyName, defaultValue);
    }

    public static int getInt(
            String propertyNamespace,
            String propertyName,
            int defaultValue) {

        return NativeBridge.getInt(
                propertyNamespace, propertyName, defaultValue);
    }

    public static double getDouble(
            String propertyNamespace,
            String propertyName,
            double defaultValue) {

        return NativeBridge.getDouble(
                propertyNamespace, propertyName, defaultValue);
    }

    public static String getString(String propertyNamespace,
                                   String propertyName,
                                   String defaultValue) {
        return NativeBridge.getString(
                propertyNamespace, propertyName, defaultValue);
    }

    public static void remove(String namespace,
                              String propertyName) {
        NativeBridge.remove(namespace, propertyName);
    }

    private static String migrateString(String namespace,
                                        String propertyName,
                                        String defaultValue) {
        String result;
        final boolean hasLegacyValue;
        // Without an application context the legacy store cannot be opened, so the value is read
        // from the namespace alone.
        final Context context = AppContext.get();
        if (context == null) {
            result = defaultValue;
            hasLegacyValue = false;
        } else {
            final SharedPreferences sharedPrefs =
                    PreferenceManager.getDefaultSharedPreferences(context);
            // A legacy entry of another type throws ClassCastException and the default is used
            // instead. Because contains still reports the key, that default is written to the
            // namespace and the mismatched entry is deleted.
            try {
                result = sharedPrefs.getString(propertyName, defaultValue);
            } catch (ClassCastException ignored) {
                result = defaultValue;
            }
            hasLegacyValue = sharedPrefs.contains(propertyName);
        }
        if (hasLegacyValue) {
            // move the legacy value into the namespace store
            PreferencesHelper.putString(namespace, propertyName, result);
            // Saving comes before the legacy entry is removed, so the value is stored in the
            // namespace before it disappears from SharedPreferences.
            PreferencesHelper.save(namespace);
            removeLegacyPreference(context, propertyName);
            return result;
        } else {
            return getString(namespace, propertyName, defaultValue);
        }
    }

    private static void removeLegacyPreference(Context context, String propertyName) {
        final SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.remove(propertyName);
        // apply changes the in-memory preferences at once and writes the removal to disk in the
        // background.
        editor.apply();
    }

    private static boolean migrateBool(
            String namespace,
            String propertyName,
            boolean defaultValue) {
        boolean result;
        final boolean hasLegacyValue;
        final Context context = AppContext.get();
        if (context == null) {
            result = defaultValue;
            hasLegacyValue = false;
        } else {
            final SharedPreferences sharedPrefs =
                    PreferenceManager.getDefaultSharedPreferences(context);
            try {
                // Example: a legacy boolean true under the key leads to putBool(namespace, key,
                // true), save, removal of the legacy key and a return of true. The next call finds
                // no legacy key and reads the namespace.
                result = sharedPrefs.getBoolean(propertyName, defaultValue);
            } catch (ClassCastException ignored) {
                result = defaultValue;
            }
            hasLegacyValue = sharedPrefs.contains(propertyName);
        }
        if (hasLegacyValue) {
            // move the legacy value into the namespace store
            PreferencesHelper.putBool(namespace, propertyName, result);
            PreferencesHelper.save(namespace);
            removeLegacyPreference(context, propertyName);
            return result;
        } else {
            return getBool(namespace, propertyName, defaultValue);
        }
    }
}
