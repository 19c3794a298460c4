/*
 * Builds a PermissionChecker that asks the given Context on every call.
 */
package app.overlay;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * PermissionChecker over the app's Context.
 */
public final class PermissionHelper {

    private PermissionHelper() {
    }

    public static PermissionChecker createChecker(final Context context) {
        // The permission counts as granted to the calling process or to this app itself.
        return permission -> context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
