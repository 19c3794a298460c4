package state;

import android.view.View;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import app.report.ConfigSource;

/**
 * The state of the current session: its settings and the tags the app gave to views.
 */
public class StateSnapshot {

    public final Map<View, String> viewTags = Collections.synchronizedMap(new WeakHashMap<>());
    public volatile ConfigSource sessionData;

    public void setViewTag(View view, String tag) {
        if (view != null) {
            viewTags.put(view, tag);
        }
    }

    public String getViewTag(View view) {
        return view == null ? null : viewTags.get(view);
    }

    public ConfigSource getSessionData() {
        return sessionData;
    }
}
