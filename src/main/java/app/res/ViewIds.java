/*
 * Holds three fixed integer resource ids as compile-time constants.
 */
package app.res;

/**
 * Resource ids.
 */
public final class ViewIds {
    public static final int FIRST_ID = 2131230959;
    public static final int SECOND_ID = 2131230961;
    public static final int THIRD_ID = 2131230963;
}
