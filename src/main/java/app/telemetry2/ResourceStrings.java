package app.telemetry2;

import android.content.Context;

/**
 * Reads the app's string resources by name.
 */
public class ResourceStrings {

    /** The string resource called name in the app's package, or null when there is none. */
    public static String getStringResource(Context context, String name) {
        if (context == null) {
            return null;
        }
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
