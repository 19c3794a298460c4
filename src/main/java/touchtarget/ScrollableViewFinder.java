package touchtarget;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import view.helpers.Traverser;
import view.helpers.ViewUtils;

/**
 * Implementation of {@link Traverser.SimpleTraverser} that collects candidate scrollable views
 * around the start coordinate of a swipe or scroll.
 */
public class ScrollableViewFinder extends BaseTouchFinder {

    /**
     * A shared static matcher, so replacing it changes matching for every finder.
     */
    public static ViewClassMatcher classMatcher = new ViewClassMatcher();

    public final float startX;
    public final float startY;
    public final float endX;
    public final float endY;

    public ScrollableViewFinder(final float startX, final float startY, final float endX, final float endY) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }

    @Override
    public Traverser.TraversalResult visitView(final View target, final int currentDepth) {
        // A null view ends the whole traversal, not just this branch.
        if (target == null) {
            return Traverser.TraversalResult.Stop;
        }

        if (!ViewUtils.isShownOnScreen(target)) {
            return Traverser.TraversalResult.IgnoreChildren;
        }

        // The start point is truncated to int before the containment test, so x = 10.9 is tested
        // as 10.
        Rect targetBounds = ViewUtils.getViewBounds(target);

        // Only views that contain the swipe start coordinate are considered.
        if(!targetBounds.contains((int)this.startX, (int)this.startY)) {
            // The view doesn't contain the coordinate where the swipe started - skip it and its sub-tree.
            return Traverser.TraversalResult.IgnoreChildren;
        }

        if (target instanceof WebView) {
            // A WebView is taken as the target view; stop the traversal here.
            pushView("scrollableView", "viewWebView", target);
            return Traverser.TraversalResult.Stop;
        }

        // Only the exact classes FrameLayout, LinearLayout and RelativeLayout are excluded, so
        // their subclasses still qualify.
        final boolean isTargetViewGroup = target instanceof ViewGroup;

        // View groups other than plain FrameLayout, LinearLayout and RelativeLayout,
        // as well as custom views, are candidates.
        if ((isTargetViewGroup && !classMatcher.isExactClass(target, FrameLayout.class)
                && !classMatcher.isExactClass(target, LinearLayout.class)
                && !classMatcher.isExactClass(target, RelativeLayout.class))
                || ViewUtils.isCustomView(target)) {
            // Continuing lets a deeper candidate be pushed later. The latest push is what
            // getLatestResult returns.
            pushView("scrollableView", "uniqueViewGroup", target);
            return Traverser.TraversalResult.Continue;
        }

        // This is a fallback, taken only while nothing has been pushed. The end point must also
        // lie inside this non-group view.
        if (viewStack.isEmpty() && !isTargetViewGroup && targetBounds.contains((int)this.endX, (int)this.endY)) {
            // The target is NOT a ViewGroup and it contains the swipe end position.
            // In this case we set it as our scrollable view.
            pushView("scrollableView", "nonScrollableView", target);
            return Traverser.TraversalResult.Continue;
        }

        return Traverser.TraversalResult.Continue;
    }
}
