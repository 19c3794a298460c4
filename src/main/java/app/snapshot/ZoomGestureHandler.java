package app.snapshot;

import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import app.events.DeadClickAction;
import app.events.EventInfo;
import app.events2.EventAction;

import view.helpers.ViewUtils;

/**
 * Flags a ZOOM struggle when the user zooms on a root view that does not support zooming. accepts
 * makes the whole decision and execute only attaches the struggle, so execute relies on accepts
 * having returned true.
 */
public class ZoomGestureHandler implements StruggleDetectorSet.Detector {
    public final StruggleDetectorSet owner;

    public ZoomGestureHandler(StruggleDetectorSet owner) {
        this.owner = owner;
    }

    private boolean isZoomAction(EventAction t) {
            return EventAction.ZoomIn == t || EventAction.ZoomOut == t;
    }

    /**
     * Zoomable means a WebView, an ImageView using MATRIX scale type, or an ancestor found within
     * three levels that implements OnScaleGestureListener.
     */
    public final boolean isZoomable(View targetView) {
        boolean zoomSupported = false;
        if (targetView instanceof WebView) {
            zoomSupported = true;
        } else if (targetView instanceof ImageView && ImageView.ScaleType.MATRIX == ((ImageView) targetView).getScaleType()) {
            zoomSupported = true;
        } else {
            // first 3 level
            Object gestureDetector = ViewUtils.findAncestor(targetView, 3, g -> g instanceof ScaleGestureDetector.OnScaleGestureListener);
            if (null != gestureDetector) {
                zoomSupported = true;
            }
        }
        return zoomSupported;
    }

    @Override
    public void execute(EventInfo e) {
        StruggleDetectorSet.getLogger().log('d', "ZOOM action %s", DeadClickAction.DeadClickKind.ZOOM);
        // No checks happen here; the struggle is always built as ZOOM with TRUE.
        DeadClickAction dca = new DeadClickAction(DeadClickAction.DeadClickKind.ZOOM, Boolean.TRUE, null);
        // Sets the ZOOM struggle on the event.
        e.setStruggle(dca);
    }

    @Override
    public boolean accepts(EventInfo event) {
        // Needs both a zoom action and a non-zoomable root view, so a zoom on a WebView returns
        // false.
        boolean result = isZoomAction(event.getActionType()) && !isZoomable(event.getRootView());
        StruggleDetectorSet.getLogger().log('d', "zoom accept %s", result);
        return result;
    }

    @Override
    public String toString() {
        return "zoom";
    }
}
