/*
 * Declares the view-tracking operations. They mark or clear a view's sensitivity with visibility
 * flags and give masking levels and element groups for a screen-name state. trackView binds a view
 * to a group and returns the view, held weakly, paired with its flags.
 */
package app.monitor;

import android.util.Pair;
import android.view.View;

import java.lang.ref.WeakReference;

import agent.core.VisibilityFlags;
import app.monitor2.ScreenTracker;

public interface ViewTracker {

    boolean isIncludeVisibleBounds();

    int getMaskingLevel(ScreenTracker.ScreenNamesState screenNamesState);

    ElementGroup createViewBinding(ScreenTracker.ScreenNamesState screenNamesState);

    void disableViewSensitivity(View view, VisibilityFlags flags);

    void setViewAsSensitive(View view, VisibilityFlags flags);

    Pair<WeakReference<View>, VisibilityFlags> trackView(View view, ElementGroup elementGroup, String screenName);
}
