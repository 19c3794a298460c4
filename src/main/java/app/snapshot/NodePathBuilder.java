/*
 * Builds a string path that locates a node in a tree, one element per level, from nodes pushed
 * onto and popped off a stack. Each element's label comes from the first anchor in the priority
 * list (by default id, hint, content description, then class name) that yields a non-empty value,
 * paired with the node's index in its parent. getPath either returns an incrementally maintained
 * string (managePaths) or rebuilds one from the stack. When rebuilding, it can drop class-name
 * levels and indexes once enough anchors are present. ViewPathBuilder supplies the anchor values
 * for Android views.
 */
package app.snapshot;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.telemetry2.CollectionUtils;
import view.helpers.ViewDescriptor;
import view.helpers.ViewUtils;

public abstract class  NodePathBuilder<Node>  {
    // Largest value for each count of decimal digits, used by digitCount
    public static final int[]  DIGIT_LIMITS = new int[]{9, 99, 999, 9999, 99999, 999999, 9999999, 99999999, 999999999,
            Integer.MAX_VALUE};

    /**
     * Reads anchors from a View. The class name prefers a ViewDescriptor label. Empty hints and
     * descriptions become null so that createElement moves on to the next anchor. A node counts as
     * a container when its parent is a list parent.
     */
    public static class ViewPathBuilder extends NodePathBuilder<View>{

        public ViewPathBuilder(boolean managePaths,
                               boolean insertFromChild,
                               boolean optimizeByAnchors,
                               SelectorBuilderSettings selectorSettings) {
            super(managePaths,insertFromChild,optimizeByAnchors,selectorSettings);
        }

        @Override
        public String getClassName(View node) {
            return node instanceof ViewDescriptor
            ? ((ViewDescriptor)node).getLabel()
            : node.getClass().getSimpleName();
        }

        @Override
        public String getContentDescription(View node) {
            CharSequence text = node.getContentDescription();
            return !TextUtils.isEmpty(text) ? text.toString() : null;
        }

        @Override
        public String getHint(View node) {
            if ((node instanceof TextView)) {
                CharSequence hint = ((TextView) node).getHint();
                return !TextUtils.isEmpty(hint) ? hint.toString() : null;
            }
            return null;
        }

        @Override
        public String getId(View node) {
            return ViewUtils.getResourceEntryName(node);

        }

        @Override
        public int getIndexInParent(View node) {
            return ViewUtils.getIndexInParent(node, node.getParent());
        }

        @Override
        public boolean isContainer(View node) {
            return ViewUtils.isListParent(node.getParent());
        }
    }

    public final boolean managePaths;
    public final boolean optimizeByAnchors;
    public final boolean insertFromChild;
    /**
     * push adds at the head, so iterator() yields the newest element first and
     * descendingIterator() the oldest first.
     */
    public final ArrayDeque<PathElement> pathStack = new ArrayDeque();
    /**
     * Holds the live path in managePaths mode; otherwise it is scratch space that each getPath
     * call rebuilds.
     */
    public final StringBuilder pathBuilder = new StringBuilder(4000);

    public int minAnchors = 1;
    public List<String> anchorPriority = Arrays.asList("id", "hint", "content_description","class_name");

    /**
     * All three factories turn managePaths off; this one uses the default anchor list and a
     * minimum of one anchor.
     */
    @SuppressWarnings("unchecked")
    public static <NODE> NodePathBuilder<NODE> createDefault() {
        return (NodePathBuilder<NODE>) new ViewPathBuilder(false,true,true,null);

    }

    @SuppressWarnings("unchecked")
    public static <NODE> NodePathBuilder<NODE> createChildInsertion(SelectorBuilderSettings builderSettings) {
        return (NodePathBuilder<NODE>) new ViewPathBuilder(false,true,true,builderSettings);
    }

    @SuppressWarnings("unchecked")
    public static <NODE> NodePathBuilder<NODE> createAnchorBased(SelectorBuilderSettings builderSettings) {
        // The only factory with insertFromChild off, so getPath lists the newest pushed element
        // first.
        return (NodePathBuilder<NODE>) new ViewPathBuilder(false,false,true,builderSettings);
    }


    public NodePathBuilder(boolean managePaths,
                           boolean insertFromChild,
                           boolean optimizeByAnchors,
                           SelectorBuilderSettings selectorSettings) {

        // Taken together, these checks allow managePaths only with insertFromChild on and
        // optimizeByAnchors off.
        if(managePaths && !insertFromChild) {
            throw new IllegalArgumentException("Paths management is not supported if insertion is done from child view");
        }
        if(selectorSettings != null) {
            this.minAnchors = selectorSettings.getMinimumAnchorsInPath();
            this.anchorPriority = selectorSettings.getAnchors();
        }

        if(optimizeByAnchors && minAnchors < 1) {
            throw new IllegalArgumentException("minimum Anchors In Path must be >= 1");
        }

        if(optimizeByAnchors && CollectionUtils.isEmpty(anchorPriority)) {
            throw new IllegalArgumentException("anchor priority list must contain at least 1 anchor");
        }

        if(optimizeByAnchors && managePaths) {
            throw new IllegalArgumentException("optimize By Anchors available only when not managing path while insertion");
        }

        this.managePaths = managePaths;
        this.optimizeByAnchors = optimizeByAnchors;
        this.insertFromChild = insertFromChild;
    }

    /**
     * Tries anchors in priority order and stops at the first non-empty value; for example, a view
     * with no id but the hint "Email" yields value "Email" named "hint". If no anchor gives a
     * non-empty value, the element keeps the last anchor's name and its empty or null value.
     */
    public final PathElement createElement(Node node) {
        String value = null;
        String anchorName = null;
        for(String anchor:anchorPriority) {
            anchorName = anchor;
            value = getAnchorValue(anchor, node);
            if(!TextUtils.isEmpty(value)) {
                break;
            }
        }

        return new PathElement(value,anchorName, getIndexInParent(node), isContainer(node));
    }


    public synchronized String getPath() {
        // The trailing '>' is trimmed here, which is why push re-adds a separator when the text
        // does not already end with one.
        if(managePaths && pathBuilder.length() > 0) {
            if(endsWithSeparator()) {
                pathBuilder.setLength(pathBuilder.length() - 1);
            }
            return pathBuilder.toString();
        }

        Iterator<PathElement> it = null;
        boolean hasEnoughAnchors = hasEnoughAnchors();
        pathBuilder.setLength(0);
        if(insertFromChild) {
            it = pathStack.descendingIterator();
        }
        else {
            it = pathStack.iterator();
        }
        while(it.hasNext()) {
            PathElement p = it.next();
            // With enough anchors, a class-name level that is neither a container nor last is
            // omitted, and only class-name or container levels keep their [index]. Example, in
            // output order FrameLayout(class_name), form(id), Button(class_name, index 3): one
            // anchor is counted, so the result is form>Button[3]. With too few anchors, every
            // level is written as value[index].
            if (optimizeByAnchors &&
                    hasEnoughAnchors &&
                    it.hasNext() &&
                    "class_name".equalsIgnoreCase(p.getName()) &&
                    !p.isContainer())  {
                continue;
            }
            pathBuilder.append(p.getValue());
            if (!optimizeByAnchors ||
                    !hasEnoughAnchors ||
                    "class_name".equalsIgnoreCase(p.getName()) ||
                    p.isContainer()) {
                pathBuilder.append("[").append(p.getIndexInParent()).append("]");
            }
            if(it.hasNext()) {
                pathBuilder.append(">");
            }
        }
        return pathBuilder.toString();
    }

    public synchronized PathElement pop() {
        if(!pathStack.isEmpty()) {
            PathElement pathElement = pathStack.pop();
            if (managePaths) {
                // push appended a null value as "null"
                String value = String.valueOf(pathElement.getValue());
                int depth = pathElement.getIndexInParent();
                // value, "[", digits of depth, then "]" plus a trailing ">" if present
                int lenToPop = value.length() + 1 + digitCount(depth);
                if (endsWithSeparator()) {
                    lenToPop += 2;
                } else {
                    lenToPop += 1;
                }
                pathBuilder.setLength(pathBuilder.length() - lenToPop);
            }
            return pathElement;
        }
        return null;
    }


    public synchronized void push(Node node) {
        if (node != null) {
            final PathElement pathElement = createElement(node);
            pathStack.push(pathElement);
            if(managePaths) {
                if (pathBuilder.length() > 0 && !endsWithSeparator()) {
                    pathBuilder.append(">");
                }
                // Every element ends with '>' at this point; getPath strips the final one.
                pathBuilder.append(pathElement.getValue()).append("[").append(pathElement.getIndexInParent()).append("]").append(">");
            }
        }
    }

    /**
     * Iterates in the opposite order to getPath and skips the first element it sees, which is the
     * last level of the built path. It then counts the remaining non-class-name elements against
     * minAnchors, so a single-element stack always counts zero.
     */
    public final boolean hasEnoughAnchors() {

        if(optimizeByAnchors && !pathStack.isEmpty()) {
            Iterator<PathElement> it = null;
            if (insertFromChild) {
                it = pathStack.iterator();
            } else {
                it = pathStack.descendingIterator();
            }
            // the first element is not counted
            it.next();
            int anchors = 0;
            while (it.hasNext()) {
                String name = it.next().getName();
                if (!"class_name".equalsIgnoreCase(name)) {
                    anchors++;
                }
            }
            return anchors >= minAnchors;
        }
        return false;
    }

    public synchronized void clear() {
        pathBuilder.setLength(0);
        pathStack.clear();
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
    public final String getAnchorValue(String anchor, Node node) {
        if(TextUtils.isEmpty(anchor) || node == null) return null;
        // The anchor name is matched case-insensitively; unknown names give null, so createElement
        // tries the next anchor.
        switch(anchor.toLowerCase()) {
            case "class_name":
                return getClassName(node);
            case "id":
                return getId(node);
            case "hint":
                return getHint(node);
            case "content_description":
                return getContentDescription(node);
            default:
                return null;
        }
    }

    /**
     * Counts the limits up to and including the first one not below i: 0 gives 1, 10 gives 2,
     * 12345 gives 5 and Integer.MAX_VALUE gives 10.
     */
    public static int digitCount(int i) {
        int counter = 0;
        for(int limit:DIGIT_LIMITS) {
            counter +=1;
            if(i <= limit) break;
        }

        return counter;
    }

    public final boolean endsWithSeparator() {
        return pathBuilder.length() > 0 && '>' == pathBuilder.charAt(pathBuilder.length() - 1);
    }

    public abstract int getIndexInParent(Node node);

    public abstract boolean isContainer(Node node);

    public abstract String getContentDescription(Node node);

    public abstract String getHint(Node node);

    public abstract String getId(Node node);

    public abstract String getClassName(Node node);

}
