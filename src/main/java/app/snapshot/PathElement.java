package app.snapshot;

/**
 * One node of a selector path (NodePathBuilder): the anchor value and name it was matched by, its
 * index in the parent, and whether its parent is a list.
 */
public class PathElement {

    public final String value;
    public final String name;
    public final int indexInParent;
    public final boolean container;

    public PathElement(String value, String name, int indexInParent, boolean container) {
        this.value = value;
        this.name = name;
        this.indexInParent = indexInParent;
        this.container = container;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public int getIndexInParent() {
        return indexInParent;
    }

    public boolean isContainer() {
        return container;
    }
}
