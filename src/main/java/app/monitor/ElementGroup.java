package app.monitor;

/**
 * The masking rules of the screen an event was taken on (EventInfo treeNode).
 */
public class ElementGroup {

    /** Events of a restricted screen are reported as restricted. */
    public boolean restricted;

    public boolean isRestricted() {
        return restricted;
    }
}
