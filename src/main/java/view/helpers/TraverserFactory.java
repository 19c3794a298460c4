/*
 * Creates traversers that walk a node tree through a NodeAccessor, plus a predicate accessor for
 * finding a view. The depth-first and breadth-first traversers visit the start node's descendants
 * and build selector paths via AbstractTraverser. The reverse depth-first traverser visits
 * children last to first without paths, and the parent walker climbs ancestors instead. Stop ends
 * the walk in every traverser, and IgnoreChildren skips a subtree in the three downward walks.
 */
package view.helpers;

import android.annotation.TargetApi;
import android.view.View;

import java.util.LinkedList;
import java.util.Queue;
import java.util.function.Predicate;

public class TraverserFactory<Node> {
    public static TraverserFactory<View> instance;

    public static TraverserFactory<View> getInstance() {
        // Created lazily on first call and reused afterwards.
        if (instance == null) {
            instance = new TraverserFactory<>();
        }
        return instance;
    }

    public Traverser<Node> createReverseDepthFirst() {
        return new ReverseDepthFirstTraverser<>();
    }

    public DepthFirstTraverser<Node> createDepthFirst() {
        return new DepthFirstTraverser<>();
    }

    public Traverser<Node> createBreadthFirst() {
        return new BreadthFirstTraverser<>();
    }

    public Traverser<Node> createParentWalker() {
        return new ParentWalker<>();
    }

    /**
     * Returns an accessor, not a traverser; pass it to one of the traversers above, then read
     * isMatched and matchedView.
     */
    public PredicateTraverser createPredicate(Predicate<View> predicate) {
        return new PredicateTraverser(predicate);
    }

    // Visits the node and then each of its ancestors in turn
    private static class ParentWalker<Node> implements Traverser<Node> {
        @Override
        public void traverse(Node view, NodeAccessor<Node> accessor) {
            if (view == null) {
                return;
            }
            int depth = 0;
            Node current = view;
            // The start node is visited at depth 0 and each ancestor one deeper, so its
            // grandparent gets depth 2; both selectors are null.
            Object res = accessor.visit(null, null, current, depth);
            if (res == Traverser.TraversalResult.Stop) {
                return;
            }
            while (true) {
                Object temp = accessor.getParent(current);
                if (temp == null) {
                    break;
                }
                // Stops at a parent that is not a view.
                if (!accessor.isView(temp)) {
                    break;
                }
                // A node that is its own parent would otherwise loop forever.
                if (temp == current) {
                    break;
                }
                current = (Node) temp;
                res = accessor.visit(null, null, current, ++depth);
                if (res == Traverser.TraversalResult.Stop) {
                    return;
                }
            }
        }
    }

    private static class BreadthFirstTraverser<Node> extends AbstractTraverser<Node> {
        @Override
        public void doTraverse(Node view, NodeAccessor<Node> accessor) {
            // The start node itself is never visited; only its descendants are, each at depth -1.
            if (!accessor.hasChildren(view)) {
                return;
            }
            boolean isFirstVisit = true;
            Node current;
            final Queue<Node> queue = new LinkedList<>();
            queue.add(view);
            while (!queue.isEmpty()) {
                current = queue.poll();
                if (current == null) {
                    continue;
                }
                // The start node is dequeued first and is not pushed onto the collectors.
                if (!isFirstVisit) {
                    this.collect(current);
                }
                else isFirstVisit = false;
                for (int i = 0, childCount = accessor.getChildCount(current); i < childCount; i++) {
                    Node child = accessor.getChild(current, i);
                    TraversalResult res = visitNode(child, accessor, -1);
                    // Only Stop and IgnoreChildren change the flow here; any other result queues
                    // the child if it has children.
                    if (res == TraversalResult.Stop) {
                        return;
                    }
                    if (res != TraversalResult.IgnoreChildren &&
                            accessor.hasChildren(child)) {
                        queue.add(child);
                    }
                    // Pops the child that visitNode pushed.
                    finishCollecting();
                }
            }
        }

    }

    private static class ReverseDepthFirstTraverser<Node> implements Traverser<Node> {

        @Override
        public void traverse(Node view, NodeAccessor<Node> accessor) {
            // Children of the start node get depth 1; the start node itself is not visited and no
            // selector paths are built.
            traverseReverse(view, accessor, 1);
        }

        private TraversalResult traverseReverse(Node node, NodeAccessor<Node> accessor, int depth) {
            // Reached this way only for the start node, since children are descended into only
            // when hasChildren holds.
            if (!accessor.hasChildren(node)) {
                return TraversalResult.Stop;
            }
            TraversalResult res;
            for (int i = accessor.getChildCount(node) - 1; i >= 0; i--) {
                Node child = accessor.getChild(node, i);
                res = accessor.visit(null, null, child, depth);
                if (res == TraversalResult.Stop) {
                    return res;
                }
                if (res != Traverser.TraversalResult.IgnoreChildren && accessor.hasChildren(child)) {
                    if (traverseReverse(child, accessor, depth + 1) == TraversalResult.Stop) {
                        return TraversalResult.Stop;
                    }
                }
                // After this child's subtree, Stop is returned and each caller passes Stop up, so
                // the whole walk ends once that branch is done.
                if (res == Traverser.TraversalResult.ContinueCurrentBranchOnly) {
                    return TraversalResult.Stop;
                }
            }
            return TraversalResult.Continue;
        }

    }

    public static class DepthFirstTraverser<Node> extends AbstractTraverser<Node> {
        @Override
        public void doTraverse(Node view, NodeAccessor<Node> accessor) {
            // Children of the start node are visited at depth 1, grandchildren at depth 2.
            traverseDepthFirst(view, accessor, 1);
        }

        public Traverser.TraversalResult traverseDepthFirst(Node view, NodeAccessor<Node> accessor, int depth) {
            if (!accessor.hasChildren(view)) {
                return Traverser.TraversalResult.Stop;
            }
            accessor.beforeChildren(view);
            for (int i = 0, childCount = accessor.getChildCount(view); i < childCount; i++) {
                Node child = accessor.getChild(view, i);
                Traverser.TraversalResult res;
                if (child != null) {
                    res = visitNode(child, accessor, depth);
                    if (res == Traverser.TraversalResult.Stop) {
                        // Returning early skips afterChildren and the pops; traverse clears the
                        // collectors afterwards.
                        return res;
                    }
                    if (res != Traverser.TraversalResult.IgnoreChildren && accessor.hasChildren(child)) {
                        if (traverseDepthFirst(child, accessor, depth + 1) == Traverser.TraversalResult.Stop) {
                            return Traverser.TraversalResult.Stop;
                        }
                    }
                }
                // Pops the node pushed by visitNode once it and its subtree are done, keeping the
                // paths equal to the current ancestor chain.
                finishCollecting();
            }
            accessor.afterChildren(view);
            return Traverser.TraversalResult.Continue;
        }
    }

    public static class PredicateTraverser extends Traverser.SimpleTraverser {

        public final Predicate<View> predicate;

        public boolean matched;

        public View matchedView;

        public PredicateTraverser(Predicate<View> predicate) {
            this.predicate = predicate;
        }

        /**
         * java.util.function.Predicate needs API level 24.
         */
        @Override
        @TargetApi(24)
        public Traverser.TraversalResult visitView(View view, int depth) {
            // On a match the view is kept and Stop ends the walk, so matched stays true;
            // matchedView keeps its old value when nothing matches.
            matched = predicate.test(view);
            if (matched) {
                matchedView = view;
                return Traverser.TraversalResult.Stop;
            }
            return Traverser.TraversalResult.Continue;
        }

        public boolean isMatched() {
            return matched;
        }

    }

}
