package app.window;

import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A host view of a UI plug-in in an activity (a "pod") with the platform views it shows; a
 * plug-in registers its sources in the app state (AppState.viewSources).
 */
public class ActivityViewSource {

    public final View hostView;
    public final boolean scrollable;
    public final List<View> childViews = new CopyOnWriteArrayList<>();

    public ActivityViewSource(View hostView, boolean scrollable) {
        this.hostView = hostView;
        this.scrollable = scrollable;
    }

    public View getHostView() {
        return hostView;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public List<View> getChildViews() {
        return childViews;
    }

    public void removeView(View view) {
        childViews.remove(view);
    }
}
