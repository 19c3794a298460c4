/*
 * Holds one fixed integer identifier for the status bar icon.
 */
package app.resources2;

public final class StatusIcons {

    public static final int statusBarIconId;

    static {
        statusBarIconId = 2130969089;
    }

}
