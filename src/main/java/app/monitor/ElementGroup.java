package app.monitor;

/**
 * The masking rules of the screen an event was taken on (EventInfo treeNode).
 */
public class ElementGroup {
}
