package tagging;

import android.view.View;

import state.StateSnapshot;

/**
 * The tags an app gives its views (Agent's setViewTag, kept in the StateSnapshot), as the
 * pipeline reads them (registry plugin 16): a tagged view is the touch target and its tag is its
 * identifier.
 */
public class ViewTagMatcher {

    public final StateSnapshot state;

    public ViewTagMatcher(StateSnapshot state) {
        this.state = state;
    }

    public boolean matches(View view) {
        return state.getViewTag(view) != null;
    }

    public String extractId(View view) {
        return state.getViewTag(view);
    }
}
