/*
 * Holds three fixed integer image identifiers, assigned once in a static initializer and never
 * changed.
 */
package app.resources2;

public final class ImageIds {
    public static final int firstIconId;
    public static final int secondIconId;
    public static final int thirdIconId;
    
    static {
        firstIconId = 2131165329;
        secondIconId = 2131165330;
        thirdIconId = 2131165331;
    }
}
