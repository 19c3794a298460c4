package app.snapshot;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import app.input.ErrorReporter;
import app.telemetry2.AssetReader;
import app.telemetry2.PreferenceStore;
import bridge.ViewFinderBridge;
import config.Version;
import device.DeviceInfoCollector;
import logging.Logger;
import logging.LoggerFactory;
import plugin.PluginHandler;
import app.plugins.ViewContext;

/**
 * A handler for the bridge to external platform plugins.
 * <p>
 * The plugin provides its own {@link ViewFinderBridge} implementation, through which virtual
 * views, their rectangles and their view data are retrieved.
 */
public final class ExternalPluginBridge implements PluginHandler {

  /**
   * Logger instance for this class.
   */
  public static final Logger log = LoggerFactory.getLogger(ExternalPluginBridge.class);

  /**
   * A no-op implementation of {@link ViewFinderBridge} used as a default. While it is set,
   * {@link #isAvailable()} returns false.
   */
  public static ViewFinderBridge noOpBridge = new ViewFinderBridge() {
    @Override
    public void setVersionSupported(Boolean supported) {}
    @Override
    public void setUseChainExtractor(boolean useChainExtractor) {}
    @Override
    public View findView(Map<String, Object> map) {
      return null;
    }
    @Override
    public View getParentView(View createdView) {
      return null;
    }
    @Override
    public Map<String, Object> getViewMapAt(Point point, View view) {
      return null;
    }
    @Override
    public List<Rect> fetchRects() {
      return null;
    }
    @Override
    public Map<String, Object> getDefaultViewMap(View view) {
      return null;
    }
    @Override
    public boolean hasPluginView(View view) {
      return false;
    }
  };

  /**
   * The reference identity against noOpBridge decides isAvailable(). The field is final, so
   * availability is fixed when the instance is built.
   */
  public final ViewFinderBridge bridge;
  public final DeviceInfoCollector appInfo;
  /**
   * This is the threshold used by hasEnoughViews. It starts at 4, and the view finder processor's
   * applyConfig replaces it only with positive configured values.
   */
  public int maxPluginViews;

  public ExternalPluginBridge(ViewFinderBridge bridge, DeviceInfoCollector appInfo) {
    this.bridge = bridge;
    this.appInfo = appInfo;
    maxPluginViews = 4;
  }

  /**
   * Factory method to create an instance of the bridge.
   *
   * @param appInfo A collector for device and app information.
   * @return A new {@code ExternalPluginBridge} instance.
   */
  public static ExternalPluginBridge create(DeviceInfoCollector appInfo) {
    // This always starts on the no-op bridge, so an instance made here reports isAvailable() false
    // for its whole life.
    return new ExternalPluginBridge(noOpBridge, appInfo);
  }

  @Override
  public Map<String, Object> collectViewData(boolean behaviorEnabled, View createdView, Rect rect) {
    return getViewMapFor(behaviorEnabled, createdView, rect);
  }

  @Override
  public View findViewFromContext(ViewContext viewContext) {
    return bridge.findView(viewContext.getViewData());
  }

  /**
   * Reads the version string from the app's resources and tells the bridge whether it is supported.
   * The version string is cached together with the app version code to avoid unnecessary file access.
   *
   * @param context The application context.
   * @return The version string.
   */
  public String readPluginVersion(Context context) {
    PreferenceStore preferenceStore = new PreferenceStore(context);
    int appVersionCode = appInfo.getDeviceInfo().getAppVersionCode();
    // When nothing is stored this reads 0. A code of 0 never uses the cache, because a positive
    // app version code is required.
    int prevVersionCode = preferenceStore.prefs.getInt("ver_code_saved_key", 0);
    String versionString;
    // A cache hit needs the stored code to equal the current one, so any app update forces a fresh
    // read of the resource.
    if (appVersionCode > 0 && appVersionCode == prevVersionCode) {
      // Use the cached version if the app version code matches
      versionString = preferenceStore.prefs.getString("gblx_c_plugin_ver_str_key", null);
    } else {
      // Otherwise, read from resources and update the cache
      AssetReader assetReader = new AssetReader(context);
      versionString = assetReader.readFirstLineOfResource("META-INF/androidx.compose.ui_ui.version");
      // Both entries are written even when versionString is null, so a missing resource is cached
      // as null until the app version code changes.
      preferenceStore.putInt("ver_code_saved_key", appVersionCode);
      preferenceStore.putString("gblx_c_plugin_ver_str_key", versionString);
    }

    // The result is null when the string is missing or cannot be parsed. The bridge receives this
    // three-state value as is.
    Boolean isSupported = isVersionSupported(versionString);
    bridge.setVersionSupported(isSupported);
    return versionString;
  }

  /**
   * Returns null in two cases: when no plugin bridge is set, and when the bridge yields no rects.
   * Only the first case is reported, and errorReporter may be null.
   */
  public List<Rect> getRects(ErrorReporter errorReporter) {
    if (!isAvailable()) {
      String message = "External platform plugin engine was not set";
      if (errorReporter != null) {
        // Report the error through the provided reporter if available
        errorReporter.report("Handler Error", message);
      }
      return null;
    }

    // The elapsed time is logged only when rects are returned.
    long startTime = System.currentTimeMillis();
    List<Rect> rects = bridge.fetchRects();

    if (rects != null) {
      long duration = System.currentTimeMillis() - startTime;
      log.log('d', "Handler successfully retrieved rects. Time: %d ms", duration);
      return rects;
    }

    return null;
  }

  public Map<String, Object> getViewMap(View docView, Rect rect) {
    // Use a default rect if none is provided
    if (rect == null) {
      // Only the top-left corner is used, so width and height of the rect never affect the lookup.
      rect = PluginHandler.DEFAULT_RECT;
    }
    Point point = new Point(rect.left, rect.top);
    return bridge.getViewMapAt(point, docView);
  }

  /**
   * Null or malformed input yields null instead of throwing, as far as Version signals it with
   * these two exceptions.
   */
  public final Version parseVersion(String string) {
    try {
      return new Version(string);
    } catch (NumberFormatException | NullPointerException e) {
      return null;
    }
  }

  public boolean isAvailable() {
    return bridge != noOpBridge;
  }

  public boolean hasEnoughViews(Collection<View> views) {
    // With the default limit of 4, four views are enough and three are not.
    return views.size() >= maxPluginViews;
  }


  /**
   * Compares the provided version string with the minimum required version.
   *
   * @param string The version string to compare.
   * @return {@code true} if the version is supported, {@code false} if not, or {@code null} if the version string is invalid.
   */
  public Boolean isVersionSupported(String string) {
    Version version = parseVersion(string);
    if (version == null) {
      return null;
    }
    return version.compareTo(PluginHandler.MIN_VERSION) >= 0;
  }

  /**
   * Retrieves the view map for a given view, either at the top-left point of the given
   * rectangle or from the bridge's default view map.
   *
   * @param behaviorEnabled Whether to look the view map up at the rectangle's point.
   * @param view The view to get the map for.
   * @param offsetRectangle The rectangle for locating a plugin's virtual view.
   * @return The view map, or {@code null} if not available.
   */
  public Map<String, Object> getViewMapFor(boolean behaviorEnabled, View view, Rect offsetRectangle) {
    if (behaviorEnabled) {
      return getViewMap(view, offsetRectangle);
    } else {
      return bridge.getDefaultViewMap(view);
    }
  }

  public boolean isPluginView(View view) {
    // This short-circuits before the bridge is consulted while the no-op bridge is set.
    return isAvailable() && bridge.hasPluginView(view);
  }
}
