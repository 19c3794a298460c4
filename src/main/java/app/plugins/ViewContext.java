package app.plugins;

import android.graphics.Rect;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * A view of a UI plug-in (hybrid or cross-platform engine): the plug-in's data about it, its bounds
 * and, once found, the native view that shows it.
 */
public class ViewContext {

    public final Map<String, Object> viewData;
    public final Rect bounds;
    public View view;

    public ViewContext(Map<String, Object> viewData, Rect bounds) {
        this.viewData = viewData == null ? new HashMap<>() : viewData;
        this.bounds = bounds;
    }

    public Map<String, Object> getViewData() {
        return viewData;
    }

    public Map<String, Object> getAttributes() {
        return viewData;
    }

    public Rect getBounds() {
        return bounds;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
