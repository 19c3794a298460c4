package touchtarget;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import app.snapshot.ExternalPluginBridge;

import java.lang.ref.WeakReference;
import java.util.Set;

import logging.Logger;
import logging.LoggerFactory;

import tagging.ViewTagMatcher;

import view.helpers.Traverser.TraversalResult;
import view.helpers.ViewUtils;

/**
 * Traverser that finds the view under a tap coordinate, preferring tagged,
 * interactable and textual views.
 */
public class CoordinateViewFinder extends BaseTouchFinder {

    /**
     * Logs under the TouchEventHandler class, not this one.
     */
    public static final Logger LOG = LoggerFactory.getLogger(TouchEventHandler.class);

    public final float touchX;
    public final float touchY;
    public final Rect targetRect;
    public final int touchRadius;
    public final boolean searchTextualSibling;
    /**
     * Set at most once: to the first visible scrollable group that contains the touch. It stays
     * null when there is none.
     */
    public WeakReference<View> scrollableViewRef;
    public final ViewTagMatcher tagMatcher;
    public final ExternalPluginBridge composeDetector;
    public final Set<Class<?>> ignoredClasses;

    public CoordinateViewFinder(
            final Set<Class<?>> ignoredClasses,
            final ViewTagMatcher tagMatcher,
            final ExternalPluginBridge composeDetector,
            final float touchX,
            final float touchY,
            final View targetView,
            final int touchRadius,
            boolean searchTextualSibling) {
        this.composeDetector = composeDetector;
        this.tagMatcher = tagMatcher;
        this.ignoredClasses = ignoredClasses;
        this.touchX = touchX;
        this.touchY = touchY;
        // Captured once at construction. It is the reference size used by isSmallerThanTouchArea.
        this.targetRect = ViewUtils.getViewBounds(targetView);
        this.touchRadius = touchRadius;
        this.searchTextualSibling = searchTextualSibling;
    }

    /**
     * Searches the child tree of the given view for a textual view.
     *
     * @param view the view we want to extract the textual view from.
     * @return textualView, if found, return null otherwise.
     */
    public final View findTextualView(View view, int depth){
        View textualView;
        // If the view was not shown to the user we don't want to search to it (even if it has a text)
        if (!ViewUtils.isVisibleToUser(view)) {
            return null;
        }
        // Found the textual node which is the leaf of the tree, stop search in this branch
        if (view instanceof TextView){
            LOG.log('d', "Textual View found on depth: %s", depth);
            return view;
        }

        // Avoid traversing too deep in the child tree
        if(depth > 4) {
            LOG.log('d',"Searching for sibling Textual View reached max depth limit: %s on View: %s", depth, view);
            return null;
        }

        LOG.log('d', "No textual sibling on depth: %s", depth);
        // The visibility and TextView checks run before the depth cap. A TextView at depth 5 is
        // still returned, but only groups at depths 0 to 4 are descended into.
        int childDepth = depth + 1;
        if (view instanceof ViewGroup){
            final ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                textualView = findTextualView(viewGroup.getChildAt(i), childDepth);
                // If we found it, return that view, if not continue searching
                if (textualView != null) {
                    return textualView;
                }
            }
        }
        // Reached both for non-groups and for groups without a textual descendant. The logged
        // depth is the child depth.
        LOG.log('d', "Current View on depth: %s Not a ViewGroup returning NULL", childDepth);
        return null;
    }


    /**
     * Returns the first visible textual descendant of the given group, or null if there is none.
     *
     * @param view The group to search in.
     * @return the textual view found, else null.
     */
    public final View findTextualValue(ViewGroup view){
        View textualView;

        textualView = findTextualChild(view);

        if (textualView != null) {
            LOG.log('s', "Textual value found: %s", ViewUtils.getPlaceholder(textualView));
            return textualView;
        }

        LOG.log('s', "Textual value NOT found in view: %s", ViewUtils.getPlaceholder(view));

        return null;
    }

    /**
     * Helper method for finding the first textual child.
     */
    public final View findTextualChild(final ViewGroup viewGroup) {
        int childCount = viewGroup.getChildCount();
        View childView;
        View textualView;
        for (int i = 0; i < childCount; i++) {
            childView = viewGroup.getChildAt(i);
            // Each child starts at depth 0, so the depth cap applies per child subtree.
            textualView = findTextualView(childView, 0);
            if(textualView != null){
                return textualView;
            }
        }
        return null;
    }

    public WeakReference<View> getScrollableView() {
        return scrollableViewRef;
    }

    /**
     * Checks if a given View's nearest point is within the radius of the touch event.
     */
    public final boolean isWithinRadius(final View view) {
        final Rect viewBounds = ViewUtils.getViewBounds(view);
        // The touch is clamped to the bounds to get the nearest point, and inside the bounds the
        // distance is 0. Example: touch (120, 50) with bounds 0..100 gives nearest (100, 50). The
        // squared distance is 400, which a radius of 20 (400) still admits.
        final float nearestX = touchX < viewBounds.left ? viewBounds.left : touchX > viewBounds.right ? viewBounds.right : touchX;
        final float nearestY = touchY < viewBounds.top ? viewBounds.top : touchY > viewBounds.bottom ? viewBounds.bottom : touchY;
        final float xDiff = nearestX - touchX;
        final float yDiff = nearestY - touchY;
        // Squared distances are compared, so no square root is needed.
        return xDiff *xDiff + yDiff*yDiff <= touchRadius * touchRadius;
    }

    @Override
    @SuppressWarnings("WeakerAccess")
    public TraversalResult visitView(final View view, int currentDepth) {
        // A null view ends the whole traversal.
        if (view == null) {
            return TraversalResult.Stop;
        }
        // Skip ignored view classes but keep traversing
        if (ignoredClasses.contains(view.getClass())) {
            return TraversalResult.Continue;
        }

        final boolean isVisible = ViewUtils.isShownOnScreen(view);
        final Rect bounds = ViewUtils.getViewBounds(view);
        // Only visible views containing the truncated touch point are examined.
        if (isVisible && bounds.contains((int) touchX, (int) touchY)) {
            // check if view is scrollable and store a weak reference to it
            if (scrollableViewRef == null && view instanceof ViewGroup && ViewUtils.isScrollable((ViewGroup) view)) {
                // Later scrollable groups never replace the first one stored.
                this.scrollableViewRef = new WeakReference<>(view);
            }
            // A tagged view wins outright and ends the search.
            if (tagMatcher.matches(view)) {
                pushView("coordinateView", "viewTag", view);
                return TraversalResult.Stop;
            }

            if (view instanceof ViewGroup) {
                final ViewGroup group = (ViewGroup) view;
                // Checked before interactability, so a WebView is always taken as it is and ends
                // the search.
                if(group instanceof WebView) {
                    pushView("coordinateView", "viewWebView", group);
                    return TraversalResult.Stop;
                } else if (ViewUtils.isInteractable(group)) {
                    View textualViewValue;
                    // When enabled, the first textual descendant is pushed in place of the group
                    // itself.
                    if(searchTextualSibling) {
                        textualViewValue = findTextualValue(group);
                        if (textualViewValue != null) {
                            pushView("coordinateView", "setTextualSiblingView", textualViewValue);
                            return TraversalResult.Continue;
                        }
                    }
                    pushView("coordinateView", "viewFunctional", view);
                    // A group without interactable views inside ends the search. Other interactable groups let deeper views
                    // be pushed later.
                    if(ViewUtils.isGroupWithoutInteractables(view)){
                        return TraversalResult.Stop;
                    }
                    return TraversalResult.Continue;
                } else if (composeDetector.isPluginView(group)) {
                    pushView("coordinateView", "jetpackComposeView", group);
                    return TraversalResult.Continue;
                } else if (ViewUtils.isViewDescriptor(group)) {
                    // There is no return here. A descriptor group is pushed and still goes on to
                    // the single-child check below.
                    pushView("coordinateView", "generalPluginView", group);
                }

                // hasSingleNonGroupChild already requires exactly one child, so the count test is
                // implied.
                if(group.getChildCount() > 0 && hasSingleNonGroupChild(group)){
                    // The child only has to be shown and within touchRadius of the touch. It need
                    // not contain the touch point.
                    final View childView = getSingleChildIfIntersects(group);
                    LOG.log('d', "current View: %s contain single none ViewGroup childView: %s attempting to fetch if intersects with the click coordinates", ViewUtils.getPlaceholder(view), ViewUtils.getPlaceholder(childView));
                    if(childView != null){
                        LOG.log('d',"childView: %s intersects with the click on the parent, applying to targetView and continue the iteration.", ViewUtils.getPlaceholder(childView));
                        pushView("coordinateView", "childViewIntersects", childView);
                        return TraversalResult.Continue;
                    }
                }
                return TraversalResult.Continue;
            } else {

                // True once any view has been pushed, whatever its type. peek returns null only on
                // an empty stack.
                final boolean hasPushedView = viewStack.peek() != null;
                final boolean smallerThanTouchArea = isSmallerThanTouchArea(targetRect, bounds);

                // If a view was already found, ignore other views unless this is a TextView not filling the check below.
                if (hasPushedView && (smallerThanTouchArea || !(view instanceof TextView))) {
                    return TraversalResult.Stop;
                }

                // Example: with a 200x100 target, a 120x60 leaf exceeds 100 and 50, so traversal
                // continues. A smaller leaf stops it.
                pushView("coordinateView", "tapViewSet", view);

                return smallerThanTouchArea ? TraversalResult.Continue : TraversalResult.Stop;
            }
        }
        // Views that are hidden or miss the touch point are skipped with their subtree.
        return TraversalResult.IgnoreChildren;
    }

    /**
     * Returns the first child of the given ViewGroup if it is shown and
     * within the radius of the touch coordinates.
     */
    public final View getSingleChildIfIntersects(ViewGroup viewGroup){
        // The only caller first checks hasSingleNonGroupChild, so index 0 exists.
        final View childView = viewGroup.getChildAt(0);
        if(ViewUtils.isShownOnScreen(childView) && isWithinRadius(childView)){
            return childView;
        }
        return null;
    }

    /**
     * Checks if the hit view is both taller and wider than half of the target view.
     */
    public final boolean isSmallerThanTouchArea(final Rect targetRect, final Rect hitViewRect) {
        // Integer division with a strict comparison. A 201 px tall target gives 100, so 101 px
        // passes and 100 px fails.
        final boolean isTouchAreaVerticallySmaller = (targetRect.bottom - targetRect.top) / 2 < (hitViewRect.bottom - hitViewRect.top);
        final boolean isTouchAreaHorizontallySmaller = (targetRect.right - targetRect.left) / 2 < (hitViewRect.right - hitViewRect.left);
        return isTouchAreaVerticallySmaller && isTouchAreaHorizontallySmaller;
    }

    /**
     * True only for exactly one child that is neither a ViewGroup nor of an ignored class.
     */
    public final boolean hasSingleNonGroupChild(final ViewGroup viewGroup){
        return viewGroup.getChildCount() == 1
                && !(viewGroup.getChildAt(0) instanceof ViewGroup)
                && !ignoredClasses.contains(viewGroup.getChildAt(0).getClass());
    }
}
