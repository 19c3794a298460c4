/*
 * Defines the traversal contract: a traverser walks a tree through a NodeAccessor. The accessor
 * supplies parent and child navigation, the collection config and a visit callback whose
 * TraversalResult steers the walk. ViewNodeAdapter fills in navigation for Android views.
 * SimpleTraverser further fixes an all-off config and narrows visit to visitView.
 */
package view.helpers;

import android.view.View;
import android.view.ViewGroup;

import app.snapshot.SelectorBuilderSettings;

public interface Traverser<Node> {
    void traverse(Node node, NodeAccessor<Node> accessor);

    class TraversalConfig {

        public final boolean collectIds;
        public final boolean collectClassNames;

        /**
         * Private, so instances come only from Builder, whose flags default to false.
         */
        private TraversalConfig(boolean collectIds, boolean collectClassNames) {
            this.collectIds = collectIds;
            this.collectClassNames = collectClassNames;
        }

        public boolean collectsClassNames() {
            return collectClassNames;
        }

        public boolean collectsIds() {
            return collectIds;
        }

        public static class Builder {
            public boolean collectIds;
            public boolean collectClassNames;

            public TraversalConfig build() {
                return new TraversalConfig(collectIds, collectClassNames);
            }
        }
    }

    enum TraversalResult {
        Continue, ContinueCurrentBranchOnly, Stop, IgnoreChildren;

        /**
         * Builds a new array on each call, so a caller may change it without affecting other
         * callers.
         */
        public static TraversalResult[] all() {
            return new TraversalResult[]{Continue, ContinueCurrentBranchOnly, Stop, IgnoreChildren};
        }
    }

    enum MaskingType {
        ViewMaskingTraversal, CanvasMaskingTraversal
    }

    abstract class ViewNodeAdapter implements NodeAccessor<View> {

        @Override
        public void beforeChildren(View node) {
            TraversalHooks.notifyBegin(this, node);
        }

        @Override
        public void afterChildren(View node) {
            TraversalHooks.notifyEnd(this, node);
        }

        @Override
        public boolean isView(Object node) {
            return node instanceof View;
        }

        @Override
        public int getChildCount(View view) {
            // Plain views report zero children and getChild returns null for them, so only a
            // ViewGroup is ever descended into.
            return view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() : 0;
        }

        @Override
        public View getChild(View view, int index) {
            return view instanceof ViewGroup ? ((ViewGroup) view).getChildAt(index) : null;
        }

        @Override
        public Object getParent(View view) {
            // The top view's parent is a ViewParent that is not a View, which callers detect with
            // isView.
            return view.getParent();
        }

        @Override
        public boolean hasChildren(View view) {
            // True for any ViewGroup, including one with no children, in which case traversers
            // loop zero times.
            return view instanceof ViewGroup;
        }

    }

    interface NodeAccessor<Node> {
        SelectorBuilderSettings getOptions();

        TraversalConfig getConfig();

        boolean isView(Object node);

        void beforeChildren(Node node);

        void afterChildren(Node node);

        int getChildCount(Node node);

        Node getChild(Node node, int index);

        Object getParent(Node node);

        boolean hasChildren(Node node);

        TraversalResult visit(String idSelector, String classNameSelector, Node node, int depth);
    }

    abstract class SimpleTraverser extends ViewNodeAdapter {
        /**
         * Both flags are off, so an AbstractTraverser driving this accessor collects no paths and
         * passes empty selectors.
         */
        public final TraversalConfig config = new TraversalConfig.Builder().build();

        @Override
        public TraversalResult visit(String idSelector, String classNameSelector, View view, int depth) {
            // The selector strings are dropped; only the view and depth reach visitView.
            return visitView(view, depth);
        }

        @Override
        public SelectorBuilderSettings getOptions() {
            return null;
        }

        @Override
        public TraversalConfig getConfig() {
            return config;
        }

        public abstract TraversalResult visitView(View view, int depth);
    }

}
