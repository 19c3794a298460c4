/*
 * Holds three fixed integer resource ids as compile-time constants.
 */
package app.res;

/**
 * Resource ids.
 */
public final class AttrIds {
    public static final int FIRST_ID = 2130968624;
    public static final int SECOND_ID = 2130968959;
    public static final int THIRD_ID = 2130969049;
}
