package app.render;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.snapshot.PluginViewRenderer;
import view.helpers.ViewUtils;

/**
 * The render tree of a plug-in's view: each visible view with its class, hash and bounds on screen,
 * and its children; for a hit test only the views whose bounds hold the given rectangle.
 */
public class RenderTreeBuilder {

    public static Map<String, Object> build(PluginViewRenderer renderer, boolean forHitTest, View view, Rect bounds) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        Rect viewBounds = ViewUtils.getViewBounds(view);
        if (forHitTest && bounds != null && !viewBounds.contains(bounds)) {
            return null;
        }
        Map<String, Object> node = new HashMap<>();
        node.put("class", view.getClass().getName());
        node.put("hash", view.hashCode());
        node.put("bounds", viewBounds);
        if (view instanceof ViewGroup) {
            List<Map<String, Object>> children = new ArrayList<>();
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Map<String, Object> child = build(renderer, forHitTest, group.getChildAt(i), bounds);
                if (child != null) {
                    children.add(child);
                }
            }
            node.put("children", children);
        }
        return node;
    }
}
