/*
 * Resolves the view a touch event targets and attaches it to the event. processEvent ignores
 * non-touch triggers and picks a start view, which is a registered plugin root while recording. It
 * builds a coordinate finder for taps, long presses and zooms, or a scrollable finder for scrolls
 * and swipes, and traverses from the start view to get one result. A plugin view found this way is
 * resolved again from its plugin root. A WebView target refreshes the screen-name state and is
 * discarded in hybrid mode when it is sensitive.
 */
package touchtarget;

import android.graphics.PointF;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;

import agent.core.HybridWebViewBridge;

import app.events.EventInfo;
import app.events.EventTrigger;
import app.events.ViewSegmentTracker;
import app.events.BaseAgent;
import app.events2.EventAction;
import app.input.PointerPosition;
import app.monitor.ViewTracker;
import app.monitor2.ScreenTracker;
import app.overlay.PluginRegistry;
import app.snapshot.BaseEventProcessor;
import app.snapshot.ExternalPluginBridge;

import config.ConfigNode;
import config.ConfigSource;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import logging.Logger;
import logging.LoggerFactory;

import app.plugins.PluginTracker;
import app.plugins.ViewContext;

import app.errors.EventProcessingException;

import tagging.ViewTagMatcher;

import view.helpers.Traverser;
import view.helpers.ViewUtils;

/**
 * This processor reacts to touch events and resolves their target view.
 */
public class TouchEventHandler extends BaseEventProcessor implements ConfigSource {
    public static final Logger LOG = LoggerFactory.getLogger(TouchEventHandler.class);
    public final HybridWebViewBridge webViewTracker;
    public final Traverser<View> viewFinder;

    public final ViewTagMatcher viewTagMatcher;

    public final ScreenTracker screenTracker;

    public final ViewTracker viewTracker;
    public final ExternalPluginBridge composeDetector;
    public final BaseAgent eventStore;
    public final Set<Class<?>> ignoredClasses;

    /**
     * When true, resolveTarget takes the stacked view with the highest value in the event's index
     * map; otherwise it takes the last pushed view. It starts false, and applyConfig defaults it
     * to true.
     */
    public boolean topMostDrawnViewOnFind;
    public boolean searchTextualValueOnClick;
    /**
     * Radius passed to each CoordinateViewFinder; it starts at 100 and is replaced by applyConfig.
     */
    public int pixelRadius = 100;


    public TouchEventHandler(final PluginRegistry pluginRegistry, final HybridWebViewBridge webViewTracker,
                             final Traverser<View> viewFinder, final ViewTagMatcher viewTagMatcher,
                             final BaseAgent eventStore, final Set<Class<?>> ignoredClasses) {
        this.webViewTracker = webViewTracker;
        this.viewFinder = viewFinder;
        this.viewTagMatcher = viewTagMatcher;
        // Plugins are looked up by fixed numeric ids and cast; a non-null plugin of another type
        // throws ClassCastException here.
        this.screenTracker = (ScreenTracker) pluginRegistry.getPlugin(28);
        this.viewTracker = (ViewTracker) pluginRegistry.getPlugin(7);
        this.composeDetector = (ExternalPluginBridge) pluginRegistry.getPlugin(29);
        this.eventStore = eventStore;
        this.ignoredClasses = ignoredClasses;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ProcessResult processEvent(final EventTrigger.EventKind triggerMethod, final EventInfo data, final ViewSegmentTracker callback) throws EventProcessingException {
        // Only Touch triggers are resolved; other triggers return Processed and leave the event
        // unchanged.
        if (EventTrigger.EventKind.Touch != triggerMethod) {
            LOG.log('d', "Event does not have view skipping");
            return ProcessResult.Processed;
        }

        View targetView = getEventView(data);
        // With false, the first pass always uses the event's getX/getY coordinates, never the
        // pointer coordinates.
        BaseTouchFinder touchFinder = createViewFinder(data, targetView, false);
        // Traverse the view hierarchy from the hit view using the traversal strategy until target is resolved.
        Pair<View, Map<String, Object>> modifiedTargetView = resolveTarget(targetView, touchFinder, data);
        targetView = modifiedTargetView.first;
        // A null view here comes from an empty finder stack, an action with no finder, or a null
        // chosen view; each of these cases throws.
        if (targetView == null) {
            throw new EventProcessingException(String.format("No view associated with last event: %s", data));
        }

        if (composeDetector.isPluginView(targetView)) {
            View pluginView = findPluginView(data, targetView);
            if (pluginView == null) {
                throw new EventProcessingException(String.format("pluginSynthRootView of type C-Plugin returned as NULL with last event: %s", data));
            }

            // The second pass starts at the plugin root with isPluginRoot true. The pair is
            // replaced, so the custom data added below comes from this pass even when the view
            // falls back to the first-pass target.
            modifiedTargetView = resolveTarget(pluginView, createViewFinder(data, pluginView, true), data);
            // Use the result of the traversal or the original target view otherwise.
            targetView = modifiedTargetView.first != null ? modifiedTargetView.first : targetView;
        }

        if (LOG.isEnabled()) {
            LOG.log('i', "User clicked on  %s", targetView.getClass().getSimpleName());
        }
        // The resolved view becomes the event's root view before the custom data of the kept pass
        // is merged.
        data.setRootView(targetView);

        data.addCustomData(modifiedTargetView.second);

        // Provide a reference to the scrollable
        if (touchFinder instanceof CoordinateViewFinder) {
            // Only the first-pass finder is read, so a scrollable group met during the plugin pass
            // is not reported. The reference is null when no visible scrollable group contained
            // the touch.
            final WeakReference<View> scrollableViewRef = ((CoordinateViewFinder) touchFinder).getScrollableView();
            data.setViewRef(scrollableViewRef);
        }

        // In hybrid mode, discard events that target a masked WebView.
        if (targetView instanceof WebView) {
            final ScreenTracker.ScreenNamesState locatorInfo = screenTracker.getScreenNamesState();
            // The binding tree is rebuilt only when the screen-name state changed, so the
            // sensitivity check below reads a tree for the current screen.
            if (!data.getLocatorInfo().equals(locatorInfo)) {
                data.setLocatorInfo(locatorInfo);
                data.setTreeNode(viewTracker.createViewBinding(locatorInfo));
            }
            // In hybrid mode a masked WebView activates the session and drops the event.
            if (webViewTracker.isHybridMode() && data.getTreeNode().resolveForView(targetView, null, false).isSensitive()) {
                LOG.log('d', "Discard event in hybrid mode for sensitive WebView event=%s triggerMethod=%s", data, triggerMethod);
                // The session is activated even though this event is dropped.
                eventStore.activateSession();
                return ProcessResult.Discard;
            }
            LOG.log('d', "View is unmasked, handling it from native side as well as hybrid");
            data.putCustomData("HYBRID_WEB_VIEW_NATIVE_RECORD",
                    String.format("Recording hybrid webview as webview at screen %s is set as unmask", data.getLocatorInfo()));
            if (webViewTracker.isHybridMode()) {
                // Same key as above, so in hybrid mode this message overwrites the one just
                // stored.
                data.putCustomData("HYBRID_WEB_VIEW_NATIVE_RECORD",
                        String.format("Hybrid replay enabled but webview at screen %s isn't tracked. currently tracked webview count is %d", data.getLocatorInfo(), webViewTracker.webViewCount()));
            }
        }

        return ProcessResult.Processed;
    }

    public PointF getTouchPoint(EventAction eventAction, PointerPosition pos, boolean isSinglePointer) {
        // A missing position yields (0, 0), which the finder then treats as the touch point.
        if (pos == null) {
            return new PointF(0.0f, 0.0f);
        } else if (isSinglePointGesture(eventAction, pos, isSinglePointer)) {
            // Pointer coordinates apply only to single-pointer taps or long presses whose position
            // has a pointer.
            return new PointF(pos.getPointerX(), pos.getPointerY());
        }
        return new PointF(pos.getX(), pos.getY());
    }

    public final Pair<View, Map<String, Object>> resolveTarget(View targetView, BaseTouchFinder touchFinder, EventInfo data) {
        // The traversal fills the finder's stack. Either result method reads it and then clears
        // it, so each traversal yields one result. An action without a finder resolves no view.
        if (touchFinder == null) {
            return new Pair<>(null, null);
        }
        viewFinder.traverse(targetView, touchFinder);
        // If view a was pushed before view b and the index map gives a 5 and b 2, the top-most
        // mode returns a, while the latest mode returns b, the last pushed.
        return topMostDrawnViewOnFind ? touchFinder.findTopMostResult(data) : touchFinder.getLatestResult();
    }

    public final View getEventView(final EventInfo data) {
        View retView = data.getTargetView();
        PluginTracker pluginTracker = data.getPluginTracker();
        // While recording, prefer the registered plugin root view when there is one.
        if (data.isRecording() && pluginTracker.hasRootViews()) {
            // Only the root registered under this key replaces the target; when findView returns
            // null, the event's own target view stays.
            View flutterView = pluginTracker.findView("F-Plugin_Activity");
            if (flutterView != null) {
                retView = flutterView;
            }
        }
        return retView;
    }

    public final View findPluginView(EventInfo data, View targetView) {
        View retView = null;

        // Contexts are first looked up by the target's hashCode. A missing context, or one with a
        // null view, falls through to matchContext.
        int hashCode = targetView.hashCode();
        PluginTracker pluginTracker = data.getPluginTracker();
        ViewContext leafCtx = pluginTracker.findContext(hashCode);
        if (leafCtx != null) {
            retView = leafCtx.getView();
        }

        if (retView == null) {
            // Search for a matching context
            ViewContext ctx = pluginTracker.matchContext(targetView, composeDetector, data.initialized, ViewUtils.getViewBounds(data.getTargetView()));
            if (ctx != null) {
                retView = ctx.getView();
            }
        }

        return retView;
    }

    public final BaseTouchFinder createViewFinder(EventInfo data, View target, boolean isPluginRoot) {
        BaseTouchFinder finder = null;
        EventAction eventAction = data.getActionType();
        // Pointer coordinates are allowed only on a plugin-root pass for an event that is not
        // initialized.
        boolean useMotionXY = isPluginRoot && !data.initialized;
        PointF startPoint = getTouchPoint(eventAction, data.getEventSource(), useMotionXY);
        // The end point comes from the previous source and is read only by ScrollableViewFinder.
        PointF endPoint = getTouchPoint(eventAction, data.getPreviousSource(), useMotionXY);

        // Only taps, long presses, zooms, scrolls and swipes get a finder. Any other action leaves
        // finder null.
        switch (eventAction) {
            case Tap:
            case LongPress:
            case ZoomIn:
            case ZoomOut:
                // The bounds of target become the finder's targetRect, against which the sizes of
                // hit views are compared.
                finder = new CoordinateViewFinder(ignoredClasses, viewTagMatcher, composeDetector, startPoint.x, startPoint.y, target, pixelRadius, searchTextualValueOnClick);
                break;
            case Scroll:
            case Swipe:
                // The start point filters candidate views; the end point selects a non-group view
                // only while nothing is stacked yet.
                finder = new ScrollableViewFinder(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
                break;
        }

        return finder;
    }

    public final boolean isSinglePointGesture(EventAction eventAction, PointerPosition pos, boolean isSinglePointer) {
        // pos is non-null here because getTouchPoint checks it before calling this method.
        return (isSinglePointer && (eventAction == EventAction.Tap || eventAction == EventAction.LongPress) && pos.hasPointer());
    }

    @Override
    public Collection<Integer> getConfigKeys() {
        // Returns the shared id collection from ConfigNode.
        return ConfigNode.CONFIG_IDS;
    }

    @Override
    public String toString() {
        return TouchEventHandler.class.getSimpleName();
    }

    @Override
    public void applyConfig(ConfigNode configNode) {
        // Override pixel radius with the config
        this.pixelRadius = configNode.getInt("pixelRadiusSettingConfig", 100);
        // Both flags fall back when their key is absent: the textual search is off and top-most
        // selection is on.
        this.searchTextualValueOnClick = configNode.getBoolean("searchTextualValueOnClick", Boolean.FALSE);
        this.topMostDrawnViewOnFind = configNode.getBoolean("shouldGetTopMostDrawnViewOnViewFind", Boolean.TRUE);
    }

}
