package app.resources4;

/**
 * Holds an Android resource ID.
 */
public final class ResourceIds {

    /**
     * A compile-time int constant, so callers share one string resource ID through this class.
     */
    public static final int resourceId = R.string.app_name;
}
