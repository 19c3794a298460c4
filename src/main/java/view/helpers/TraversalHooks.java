/*
 * Holds empty begin and end notification points called around children.
 */
package view.helpers;

public final class TraversalHooks<Node> {

    public static void notifyBegin(Traverser.NodeAccessor accessor, Object node) {
    }

    public static void notifyEnd(Traverser.NodeAccessor accessor, Object node) {
    }
}
