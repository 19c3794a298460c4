package app.snapshot;

/**
 * One node of a selector path (NodePathBuilder): the anchor value and name it was matched by, its
 * index in the parent, and whether its parent is a list.
 */
public class PathElement {

    public final String value;
    public final String name;
    public final int depth;
    public final boolean container;

    public PathElement(String value, String name, int depth, boolean container) {
        this.value = value;
        this.name = name;
        this.depth = depth;
        this.container = container;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public int getDepth() {
        return depth;
    }

    public boolean isContainer() {
        return container;
    }
}
