package app.render;

import android.graphics.Rect;
import android.view.View;

import java.util.Map;

import app.plugins.ViewContext;

/**
 * The SDK's side of a UI plug-in that renders its own views: the render tree of a plug-in view,
 * and the native view behind a plug-in view context.
 */
public interface PluginHandler {

    Map createRenderTree(boolean forHitTest, View view, Rect bounds);

    View createPluginView(ViewContext context);
}
