package app.overlay;

/**
 * Tells whether the app holds a permission.
 */
public interface PermissionChecker {

    boolean isGranted(String permission);
}
