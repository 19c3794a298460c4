/*
 * Bridges native views with an external plugin view engine looked up in the plugin registry, and
 * falls back to a logging stub when none is registered. Render recording goes through
 * attachAndFail, which queries the engine and then reports an error through the given reporter and
 * callback. The callbacks in recordRenderSurface and recordPluginTree handle that result: on
 * success they capture pixels from a SurfaceView or TextureView into a snapshot bitmap, or wrap
 * the render map in a RenderResult. Results travel only through ResultCallback objects, which
 * carry a success flag and an optional exception. Static helpers scale dp rectangles to pixels
 * using the display density.
 */
package app.snapshot;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import agent.core.CurrentApplication;
import agent.core.ViewFilter;
import app.input.ErrorReporter;
import logging.Logger;
import logging.LoggerFactory;
import app.overlay.PluginRegistry;
import app.overlay.AppState;
import app.plugins.ViewContext;
import app.render.PluginHandler;
import app.render.RenderTreeBuilder;
import app.result.ResultCallback;
import app.telemetry2.CollectionUtils;
import app.telemetry2.PixelCopyHelper;
import app.window.ActivityViewSource;
import device.DeviceInfoCollector;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PluginViewRenderer implements PluginHandler {
    public static final Logger LOGGER = LoggerFactory.getLogger(PluginViewRenderer.class);
    /**
     * Registry plugin under key 2; it supplies the pods that findPluginView scans.
     */
    public final AppState podManager;
    public final PluginRegistry pluginRegistry;
    /**
     * Registry plugin under key 30; it performs the asynchronous SurfaceView pixel copies.
     */
    public final PixelCopyHelper pixelCopier;
    /**
     * Pixels per dp, obtained by applying 1 dip to the current application's display metrics; for
     * example, 2.625 on a 420 dpi display.
     */
    public final float density;
    /**
     * Created lazily on the main looper by recordRenderSurface, and used to deliver PixelCopy
     * results.
     */
    public Handler handler;
    /**
     * Used whenever the registry has no engine under key 34. Each method logs an error and returns
     * false or null, so callers get "not excluded", "not masked", "unsupported" or no view instead
     * of an exception.
     */
    public static final ViewFilter DEFAULT_ENGINE = new ViewFilter() {
        @Override
        public boolean isExcluded(View view) {
            LOGGER.log('e', "Error, checking frame Rendered failed, F-Plugin Engine not connected");
            return false;
        }

        @Override
        public view.helpers.ViewInfo getViewInfo(View view) {
            LOGGER.log('e', "Error, couldn't fetch External-Fplugin-Engine, F-Plugin Engine not connected!");
            return null;
        }

        @Override
        public boolean isMasked(View view) {
            LOGGER.log('e', "Error, checking F-View failed, F-Plugin Engine not connected");
            return false;
        }

        @Override
        public View hitTest(Map<String, Object> map, float x, float y) {
            LOGGER.log('e', "Error, couldn't fetch NativePluginView, F-Plugin Engine not connected!");
            return null;
        }

        @Override
        public boolean isSupported(Context context) {
            LOGGER.log('e', "Error, checking F-Screen failed, F-Plugin Engine not connected");
            return false;
        }
    };

    /**
     * Engine-result callback that can also carry a view; recordRenderSurface reads that view
     * through getView as the surface to capture.
     */
    public abstract static class RenderCallback implements ResultCallback<Map<String, Object>> {
        public View view;

        public View getView() {
            return view;
        }
    }

    /**
     * Outcome of a recording: the plugin view's hash code, the render map and an optional weakly
     * held view, so a retained result does not keep the view alive.
     */
    public static final class RenderResult {
        public final int viewHash;
        public final Map<String, Object> renderMap;
        public WeakReference<View> viewRef;

        public RenderResult(int hash, Map<String, Object> map, View view) {
            viewHash = hash;
            renderMap = map;
            viewRef = view == null ? null : new WeakReference<>(view);
        }

        public View getView() {
            return viewRef == null ? null : viewRef.get();
        }
    }

    public PluginViewRenderer(PluginRegistry services) {
        pluginRegistry = services;
        // The casts throw ClassCastException if the plugin registered under a key has another
        // type.
        pixelCopier = (PixelCopyHelper) services.getPlugin(30);
        podManager = (AppState) services.getPlugin(2);
        this.density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, DeviceInfoCollector.getDisplayMetrics(CurrentApplication.getCurrentApplication()));
    }

    @Override
    public Map createRenderTree(boolean forHitTest, View view, Rect bounds) {
        // Tree building is delegated to RenderTreeBuilder, which receives this renderer as its
        // handler.
        return RenderTreeBuilder.build(this, forHitTest, view, bounds);
    }

    @Override
    public View createPluginView(ViewContext context) {
        Map<String, Object> map = context.getAttributes();
        // The density is passed as both coordinates of the engine's hitTest.
        return getPluginEngine().hitTest(map, density, density);
    }

    public Rect scaleRect(double l, double t, double w, double h) {
        // Converts dp left, top, width and height to a pixel Rect, using the same density on both
        // axes; see createScaledRect.
        return createScaledRect(l, t, w, h, density, density);
    }

    public View attachPluginView(Map<String, Object> map, View fPlugin) {
        // Only the engine call is made; the method returns null whatever the engine answers.
        getPluginEngine().getViewInfo(fPlugin);
        return null;
    }

    public View attachView(View fPlugin) {
        // A null view is logged and null is returned without touching the engine.
        if (fPlugin == null) {
            LOGGER.log('e', "Passed F-Plugin-View is NULL cannot retrieve RenderSurface");
            return null;
        }
        getPluginEngine().getViewInfo(fPlugin);
        return null;
    }

    public final void attachAndFail(View plugin, ErrorReporter errorReporter, RenderCallback callback) {
        // After the engine call, reportError always runs, so the reporter records the message and
        // the callback receives success false.
        getPluginEngine().getViewInfo(plugin);
        reportError(errorReporter, "F-Plugin external platform engine was not set", callback);
    }

    public void recordRenderSurface(
            final SnapshotRenderer.Snapshot snapshot,
            final View fPlugin,
            final ErrorReporter errorReporter,
            final ResultCallback<RenderResult> callback
    ) {
        // The handler must exist before captureBitmap runs, because copySurfaceView posts
        // PixelCopy results to it.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        attachAndFail(fPlugin, errorReporter, new RenderCallback() {
            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public void onResult(Map<String, Object> map, boolean success, final Exception exception) {
                // On failure, the engine's message, or ExceptionNull when no exception came, is
                // wrapped into the error sent to the outer callback.
                if (!success) {
                    String message = exception == null ? "ExceptionNull" : exception.getMessage();
                    reportFailure(PluginViewRenderer.this, errorReporter,
                            String.format("Fetching RenderTree for draw F-Plugin-Surface failed, recording RenderSurface skipped! ExceptionMessage: %s ", message),
                            callback
                    );
                    return;
                }
                try {
                    // getView returns this RenderCallback's own view field. Only a SurfaceView or
                    // TextureView is captured; anything else is reported as an unknown surface.
                    final View renderSurface = getView();
                    if (isRenderSurface(renderSurface)) {
                        captureBitmap(snapshot, renderSurface, (result, copied, error) ->
                                onRendered(errorReporter, callback, fPlugin, map, result, copied, error));
                    } else {
                        reportError(errorReporter, "Failed recording F-Plugin, unknown RenderSurface : ", callback);
                    }
                } catch (Exception e) {
                    reportFailure(PluginViewRenderer.this, errorReporter, "Failed recording F-Plugin tree error: " + e.getMessage(), callback);
                }
            }

            private void onRendered(
                    final ErrorReporter errorReporter,
                    final ResultCallback<RenderResult> callback,
                    final View fPlugin,
                    final Map<String, Object> map,
                    final Void result,
                    final boolean success,
                    final Exception exception
            ) {
                String msg = null;
                if (!success) {
                    // When the failure carries no exception, the message stays null and is still
                    // reported.
                    msg = exception != null ? exception.getMessage() : msg;
                    reportFailure(PluginViewRenderer.this, errorReporter, msg, callback);
                } else {
                    // The success result carries the plugin view's hash and the render map, but no
                    // view reference.
                    RenderResult renderResult = new RenderResult(fPlugin.hashCode(), map, null);
                    if (callback != null) {
                        callback.onResult(renderResult, true, exception);
                    }
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.N)
    public final void captureBitmap(
            SnapshotRenderer.Snapshot snapshot,
            View renderSurface,
            ResultCallback<Void> continuation
    ) {
        // The snapshot supplies the target bitmap. The continuation runs only for a SurfaceView or
        // TextureView, so for any other view it is never completed here.
        snapshot.draw(bitmap -> {
            if (renderSurface instanceof SurfaceView) {
                copySurfaceView((SurfaceView) renderSurface, bitmap, continuation);
            }
            if (renderSurface instanceof TextureView) {
                copyTextureView((TextureView) renderSurface, bitmap, continuation);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.N)
    public final void copySurfaceView(SurfaceView surface, Bitmap dest, final ResultCallback<Void> continuation) {
        // PixelCopy is asynchronous and its result code arrives on handler. The copy counts as
        // successful only when the code equals PixelCopy.SUCCESS; otherwise an exception carrying
        // the code and the helper's message is built.
        pixelCopier.copyFromSurfaceView(surface, dest,
                resultCode -> {
                    String message = pixelCopier.errorMessage(resultCode);
                    boolean success = resultCode == PixelCopy.SUCCESS;
                    Exception exception = success ? null : new Exception(String.format(Locale.getDefault(),
                            "Error, PixelCopy  failed with resultCode: %d, message: %s ",
                            resultCode, message
                    ));
                    if (continuation != null) {
                        continuation.onResult(null, success, exception);
                    }
                }, handler);
    }

    public final void copyTextureView(TextureView textureView, Bitmap dest, ResultCallback<Void> continuation) {
        // getBitmap draws into dest synchronously and a null return counts as failure, so the
        // continuation runs before this method returns.
        Bitmap textureBitmap = textureView.getBitmap(dest);
        boolean success = textureBitmap != null;
        Exception exception = success ? null : new Exception(String.format(Locale.getDefault(),
                "Error retrieving Bitmap from TextureViews Surface!"));
        if (continuation != null) {
            continuation.onResult(null, success, exception);
        }
    }

    public final void reportError(ErrorReporter errorReporter, String message, ResultCallback<?> callback) {
        // Both sinks are optional: with a null reporter only the callback hears of the error, and
        // with a null callback only the reporter does.
        Exception e = new Exception(message);
        if (errorReporter != null) {
            errorReporter.addError("Flutter", message);
        }
        if (callback != null) {
            callback.onResult(null, false, e);
        }
    }

    public static void reportFailure(
            PluginViewRenderer renderer,
            ErrorReporter errorReporter,
            String cause,
            ResultCallback<?> callback
    ) {
        // Static form of reportError, so the anonymous callbacks can call it with the outer
        // renderer passed in explicitly.
        renderer.reportError(errorReporter, cause, callback);
    }

    public static int scaleFloor(double value, float scale) {
        // Rounds outward on the low edge: 10.3 dp at density 2 gives 20.6, minus 0.5 is 20.1,
        // which rounds to 20.
        return Math.round((float) (value * scale - 0.5));
    }

    public static int scaleCeil(double value, float scale) {
        // Rounds outward on the high edge: 15.3 dp at density 2 gives 30.6, plus 0.5 is 31.1,
        // which rounds to 31.
        return Math.round((float) (value * scale + 0.5));
    }

    public static Rect createScaledRect(double left, double top, double width, double height,
                                        float densityX, float densityY) {
        int scaledLeft = scaleFloor(left, densityX);
        int scaledTop = scaleFloor(top, densityY);

        // Right and bottom are scaled from left + width and top + height, so left 10.3 with width
        // 5 at density 2 spans pixels 20 to 31 and covers both fractional edges.
        int scaledRight = scaleCeil(left + width, densityX);
        int scaledBottom = scaleCeil(top + height, densityY);

        return new Rect(scaledLeft, scaledTop, scaledRight, scaledBottom);
    }


    public boolean isScreenSupported(Context context) {
        return getPluginEngine().isSupported(context);
    }

    public boolean isPluginView(View view) {
        return getPluginEngine().isMasked(view);
    }

    public boolean isFrameRendered(View view) {
        return getPluginEngine().isExcluded(view);
    }

    public boolean isRenderSurface(View view) {
        // These two view types are the only ones that captureBitmap can copy from.
        return view instanceof SurfaceView || view instanceof TextureView;
    }

    public final ViewFilter getPluginEngine() {
        // The engine is looked up on every call, so an engine registered later is picked up
        // without recreating this renderer.
        ViewFilter engine = (ViewFilter) pluginRegistry.getPlugin(34);
        if (engine == null) {
            engine = DEFAULT_ENGINE;
        }
        return engine;
    }

    public View findPluginView() {
        final List<ActivityViewSource> pods = podManager.getPods();

        // Pods are scanned in order and only the first child view of each is tested. The first
        // view the engine reports as masked is returned; if none is, the result is null.
        for (int i = 0; i < pods.size(); i++) {
            final List<View> platformViews = pods.get(i).getChildViews();

            if (!CollectionUtils.isNullOrEmpty(platformViews)) {

                final View pluginView = platformViews.get(0);

                if (isPluginView(pluginView)) {
                    return pluginView;
                }

            }
        }
        return null;
    }

    public void recordPluginTree(View pluginView, ErrorReporter reporter, ResultCallback<RenderResult> callback) {
        attachAndFail(pluginView, reporter, new RenderCallback() {
            @Override
            public void onResult(Map<String, Object> map, boolean success, Exception exception) {
                if (!success) {
                    // The failure report is sent with a null callback, so the caller's callback is
                    // called only once, directly below, with just the engine message.
                    String message = exception == null ? "ExceptionNull" : exception.getMessage();
                    reportFailure(PluginViewRenderer.this, reporter,
                            String.format("Fetching F-PluginTreeMap for CorrespondingNativeTree failed, skipping creating F-PluginViewRoot! ExceptionMessage: %s ", message),
                            null);
                    if (callback != null) {
                        callback.onResult(null, false, new Exception(message));
                    }
                } else {
                    // attachPluginView returns null, so the result holds only the hash and the
                    // map.
                    View root = attachPluginView(map, pluginView);
                    RenderResult result = new RenderResult(pluginView.hashCode(), map, root);
                    if (callback != null) {
                        callback.onResult(result, true, null);
                    }
                }
            }
        });
    }

    public View getRenderSurface() {
        // attachView returns null both for a missing plugin view and after querying the engine.
        return attachView(findPluginView());
    }
}
