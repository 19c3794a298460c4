package plugin;

import android.graphics.Rect;
import android.view.View;

import java.util.Map;

import app.plugins.ViewContext;
import config.Version;

/**
 * What the SDK asks of an external UI framework's plug-in: the data of the virtual view at a place,
 * and the native view behind a plug-in view context. An app's other-framework plugin hands an
 * implementation in; ExternalPluginBridge is the SDK's side of it.
 */
public interface PluginHandler {

    /** Where a lookup starts when no rectangle is given: its top-left corner is used. */
    Rect DEFAULT_RECT = new Rect();

    /** The oldest plug-in framework version the handler supports. */
    Version MIN_VERSION = new Version("1.0.0");

    Map<String, Object> collectViewData(boolean behaviorEnabled, View createdView, Rect rect);

    View findViewFromContext(ViewContext viewContext);
}
