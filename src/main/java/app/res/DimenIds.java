/*
 * Holds two fixed integer resource ids as compile-time constants.
 */
package app.res;

/**
 * Resource ids.
 */
public final class DimenIds {
    public static final int FIRST_ID = 2131165278;
    public static final int SECOND_ID = 2131165279;
}
