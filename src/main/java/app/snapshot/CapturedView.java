/*
 * Snapshots one view for capture: its text, its bounds, the visibility flags that apply to it, a
 * label built only when its text must be masked, and the view's identity hash. create reads all of
 * these from the live view once, so later changes to the view do not show here. Equality and
 * hashing use only bounds and text, so two different views with the same text in the same place
 * compare equal.
 */
package app.snapshot;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import agent.core.VisibilityFlags;
import app.events.ViewElementInfo;
import view.helpers.ViewUtils;

public class CapturedView {
    public final Rect bounds;
    public final String text;
    public final VisibilityFlags config;
    public final ViewElementInfo textLabel;
    public final int viewHash;

    public CapturedView(Rect bounds, String text,
            VisibilityFlags config,
            ViewElementInfo textLabel,
            int viewHash) {
        this.bounds = bounds;
        this.text = text;
        this.config = config;
        this.textLabel = textLabel;
        this.viewHash = viewHash;
    }

    public static CapturedView create(View view, VisibilityFlags config, boolean isRenderNodeApi,
            boolean enableEnhancedTouchCapture) {
        String text = ViewUtils.getTextOf(view);
        // The bounds source depends on the capture path: the render-node path uses getViewBounds,
        // the other path uses getBounds, which also takes the enhanced-touch flag.
        Rect rect = isRenderNodeApi
                ? ViewUtils.getViewBounds(view)
                : ViewUtils.getBounds(view, enableEnhancedTouchCapture);
        ViewElementInfo viewElementInfo = null;
        // A label is built only for non-empty text on a view that shouldMaskView accepts;
        // otherwise textLabel stays null.
        if (!TextUtils.isEmpty(text) && shouldMaskView(config, view)) {
            viewElementInfo =
                    new ViewElementInfo((TextView) view, text, null, null)
                            .withTransformation(config.getGroup());
        }
        return new CapturedView(rect, text, config, viewElementInfo, view.hashCode());
    }

    public static boolean shouldMaskView(VisibilityFlags group, View view) {
        return group != null && group.hasGroup() && ViewUtils.isVisibleToUser(view);
    }

    public VisibilityFlags getConfig() {
        return config;
    }

    public Rect getBounds() {
        return bounds;
    }

    /**
     * Returns null when the flags have a group and there is text, so masked text reports no
     * visible area; views with no group or no text keep their full bounds.
     */
    public Rect getVisibleBounds() {
        if (!getConfig().hasGroup()
                || TextUtils.isEmpty(getText())) {
            return getBounds();
        } else {
            return null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CapturedView)) {
            return false;
        }
        CapturedView other = (CapturedView) obj;
        return this.bounds.equals(other.bounds) && TextUtils.equals(this.text, other.text);
    }

    public String getText() {
        return this.text;
    }

    public ViewElementInfo getTextLabel() {
        return textLabel;
    }

    public int getViewHash() {
        return viewHash;
    }

    @Override
    public int hashCode() {
        return (this.bounds + this.text).hashCode();
    }
}
