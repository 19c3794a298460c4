package app.plugins;

import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.snapshot.ExternalPluginBridge;
import app.snapshot.PluginViewRenderer;
import app.window.ActivityViewSource;
import view.helpers.ViewUtils;

/**
 * The state of the UI plug-ins (hybrid or cross-platform engines) seen on an event (EventInfo
 * pluginTracker): the plug-in views by name ("F-Plugin_Activity", "C-Plugin_Activity",
 * "C-Plugin_Dialog"), as a plug-in registers them, and which plug-in is active. Without a
 * plug-in it holds nothing and every lookup finds nothing.
 */
public class PluginTracker {

    public final Map<String, ViewContext> namedViews = new ConcurrentHashMap<>();
    public volatile boolean primaryActive;
    public volatile boolean secondaryActive;
    /** The plug-in kind is set but not one the SDK knows. */
    public volatile boolean unknownType;
    /** The plug-in is an external framework's, reached through the ExternalPluginBridge. */
    public volatile boolean external;
    /** The external plug-in's view of the current screen. */
    public volatile ViewContext viewContext;

    public View findView(String name) {
        ViewContext context = namedViews.get(name);
        return context == null ? null : context.getView();
    }

    public ViewContext findViewContext(String name) {
        return namedViews.get(name);
    }

    /** The native views of all registered plug-in views. */
    public Collection<View> getViews() {
        Collection<View> views = new ArrayList<>();
        for (ViewContext context : namedViews.values()) {
            if (context.getView() != null) {
                views.add(context.getView());
            }
        }
        return views;
    }

    public boolean isPrimaryPluginActive() {
        return primaryActive;
    }

    public boolean isSecondaryPluginActive() {
        return secondaryActive;
    }

    public boolean isActive() {
        return primaryActive || secondaryActive;
    }

    public boolean hasRootViews() {
        return !namedViews.isEmpty();
    }

    /** The plug-in view whose native view has hashCode, or null. */
    public ViewContext findContext(int hashCode) {
        for (ViewContext context : namedViews.values()) {
            if (context.getView() != null && context.getView().hashCode() == hashCode) {
                return context;
            }
        }
        return null;
    }

    /**
     * The plug-in view the touched view stands for: the one the bridge finds for the view, else
     * the one whose bounds hold the touched bounds.
     */
    public ViewContext matchContext(View view, ExternalPluginBridge bridge, boolean mapped, Rect bounds) {
        for (ViewContext context : namedViews.values()) {
            if (bridge.isPluginView(view) && context.getView() == view
                    || context.getBounds() != null && bounds != null && context.getBounds().contains(bounds)) {
                return context;
            }
        }
        return null;
    }

    public boolean isUnknownType() {
        return unknownType;
    }

    public boolean isExternal() {
        return external;
    }

    public ViewContext getViewContext() {
        return viewContext;
    }

    /** Keeps a rendered plug-in tree as the named view of the plug-in's activity. */
    public void applyRenderResult(ActivityViewSource source, PluginViewRenderer.RenderResult result,
                                  PluginViewRenderer renderer) {
        ViewContext context = new ViewContext(result.renderMap, source.getHostView() == null ? null
                : ViewUtils.getViewBounds(source.getHostView()));
        context.setView(result.getView() != null ? result.getView() : source.getHostView());
        namedViews.put("F-Plugin_Activity", context);
    }
}
