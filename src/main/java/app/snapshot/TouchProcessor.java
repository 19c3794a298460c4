/*
 * Collects the visible view elements for an event by walking the view tree under its target view,
 * and decides whether the event stays active. processEvent filters by retry count, element level,
 * action and kind, then picks up to two root views and calls traverseView on each. traverseView
 * refreshes the event's screen binding, gathers sensitive-view rectangles, and runs a fresh
 * ViewTreeCollector through viewWalker. The collector records candidate views and reports whether
 * it captured any text. applyConfig sets selectorSettings, which is handed to each collector.
 */
package app.snapshot;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import agent.core.VisibilityFlags;

import config.ConfigNode;
import config.ConfigSource;
import app.events.EventTrigger.EventKind;
import app.events.EventInfo;
import app.events.ViewElementInfo;
import app.events.ViewSegmentTracker;
import app.events2.EventAction;
import app.monitor.ViewTracker;
import app.monitor2.ScreenTracker;
import app.overlay.AppState;
import app.overlay.PluginRegistry;
import app.plugins.PluginTracker;
import app.telemetry2.CollectionUtils;

import view.helpers.Traverser;
import view.helpers.Traverser.TraversalConfig;
import view.helpers.Traverser.TraversalResult;
import view.helpers.Traverser.ViewNodeAdapter;
import view.helpers.ViewUtils;

@TargetApi(Build.VERSION_CODES.N)
public class TouchProcessor extends BaseEventProcessor implements ConfigSource {
    /**
     * Only these kinds get a view walk; processEvent deactivates every other kind and clears its uuid.
     */
    public static final Set<EventKind> captureActions = SetFactory.setOf(EventKind.Touch,
            EventKind.Activity,
            EventKind.Fragment,
            EventKind.Dialog,
            EventKind.StartScreenName);

    /**
     * Starts null. applyConfig replaces it on every config change, and each walk passes the
     * value current at that moment to its collector.
     */
    public SelectorBuilderSettings selectorSettings;
    public final SensitiveViewDetector sensitiveViewDetector;
    public final ViewTracker nameResolver;
    public final AppState sessionInfo;
    public final ScreenTracker screenTracker;
    /**
     * Drives each walk, calling back into ViewTreeCollector for every view and using its config
     * and options.
     */
    public final Traverser<View> viewWalker;

    public TouchProcessor(SensitiveViewDetector sensitiveViewDetector, Traverser<View> viewTraverser, PluginRegistry registry) {
        this.viewWalker = viewTraverser;
        this.screenTracker = (ScreenTracker) registry.getPlugin(28);
        this.nameResolver = (ViewTracker) registry.getPlugin(7);
        this.sessionInfo = (AppState) registry.getPlugin(2);
        this.sensitiveViewDetector = sensitiveViewDetector;
    }

    @Override
    public ProcessResult processEvent(EventKind kind, EventInfo event, ViewSegmentTracker vst) {
        // Events with a count below 1, including 0, return unchanged: no walk, no deactivation,
        // and the uuid is kept.
        int count = event.getRetryCount();
        if (count < 1) {
            return ProcessResult.Processed;
        }
        // Level 5 element groups, swipes and kinds outside captureActions stay processed, but
        // inactive and without a uuid.
        if (event.getTreeNode().getLevel() == 5 || event.getActionType() == EventAction.Swipe || !captureActions.contains(kind)) {
            event.deactivate(); event.clearUuid();
            return ProcessResult.Processed;
        }

        boolean includeEvent = false;

        // Get the target view
        View targetView = event.getTargetView();
        PluginTracker pluginTracker = event.getPluginTracker();

        // For a recording event with the primary plugin active, the view found as
        // "F-Plugin_Activity" replaces the target; if none is found, the original target stays.
        if(event.isRecording() && pluginTracker.isPrimaryPluginActive()) {
            View nativeView = pluginTracker.findView("F-Plugin_Activity");
            if (nativeView != null) {
                targetView = nativeView;
            }
        }

        if(targetView != null) {
            includeEvent = traverseView(event, targetView);
        }
        // When no "C-Plugin_Activity" view is found, targetView keeps its earlier value and that
        // same view is walked a second time.
        if(pluginTracker.isSecondaryPluginActive()) {
            View webView = pluginTracker.findView("C-Plugin_Activity");
            if (webView != null) {
                targetView = webView;
            }
            if (targetView != null) {
                // traverseView sits on the left so it always runs; swapping the operands would
                // skip this walk whenever the first walk captured text.
                includeEvent = traverseView(event, targetView) || includeEvent; // keep the event if one of the views is collected
            }
        }

        // Deactivated only when no walk captured text; collected elements without text do not keep
        // the event active.
        if (!includeEvent) {
            event.deactivate();
        }

        // Checked separately from includeEvent, so an active event keeps its uuid only if some
        // element was collected.
        if (event.getChangedElements().isEmpty()) {
            event.clearUuid();
        }
        return ProcessResult.Processed;
    }

    public final boolean traverseView(EventInfo event, View targetView) {
        ScreenTracker.ScreenNamesState screenNamesState = screenTracker.getScreenNamesState();

        // If the screen changed since the event was built, the locator and element group are
        // rebuilt, so the flags resolved below come from the current screen.
        if (!event.getLocatorInfo().equals(screenNamesState)) {
            event.setLocatorInfo(screenNamesState);
            event.setTreeNode(nameResolver.createViewBinding(screenNamesState));
        }

        DisplayMetrics metrics = targetView.getResources().getDisplayMetrics();
        // The whole display in pixels; the collector prunes views that fall outside it.
        Rect visibleRect = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);

        // Runs only while the event has no rectangles and is not finished, so once the first walk
        // adds rectangles, a second walk reuses them.
        if (CollectionUtils.isEmpty(event.getRects()) && !event.isFinished()) {
            event.addRects(CollectionUtils.map(sensitiveViewDetector.collectSensitiveViews(event,
                    event.getTreeNode(),
                    targetView, sessionInfo.isHardwareAccelerated(), sessionInfo.getCurrentScreen().hashCode()),
                    CapturedView::getBounds));
        }

        // A fresh collector per walk keeps elements and textCaptured separate for each root view
        // before they are added to the event.
        ViewTreeCollector collector = new ViewTreeCollector(visibleRect, event, this.selectorSettings);
        viewWalker.traverse(targetView, collector);
        event.addChangedElements(collector.elements);

        // True only if this walk captured text, not merely any element.
        return collector.textCaptured;
    }

    public static class ViewTreeCollector extends ViewNodeAdapter {
        public final SelectorBuilderSettings pluginConfig;
        public final List<ViewElementInfo> elements = new ArrayList<>();
        /**
         * Set only by the two text branches of captureNode.
         */
        public boolean textCaptured;

        public final Rect visibleRect;
        public final EventInfo event;
        public final TraversalConfig walkOptions;

        public ViewTreeCollector(Rect visibleRect, EventInfo event, SelectorBuilderSettings options) {
            this.visibleRect = visibleRect;
            this.event = event;
            pluginConfig = options;
            TraversalConfig.Builder builder = new TraversalConfig.Builder();
            // Asks the walk to collect ids and class names, which reach visit as its two selector
            // arguments.
            builder.collectIds = true;
            builder.collectClassNames = true;
            walkOptions = builder.build();
        }

        @Override
        public SelectorBuilderSettings getOptions() {
            return pluginConfig;
        }

        @Override
        public TraversalConfig getConfig() {
            return walkOptions;
        }

        @Override
        public TraversalResult visit(String idSelector, String classNameSelector, View view, int depth) {
            // Invisible or off-screen views stop the descent, so none of their children are
            // visited.
            if (view == null || view.getVisibility() != View.VISIBLE
                    || !ViewUtils.intersects(view, visibleRect))
            {
                return TraversalResult.IgnoreChildren;
            }

            VisibilityFlags flags = event.getTreeNode().resolveForView(view, idSelector, true);
            // An omitted view is pruned together with its subtree, even if a child would have been
            // a candidate.
            if (flags.isOmitAnalytics()) {
                return TraversalResult.IgnoreChildren;
            }
            if (isCandidate(view)) {
                // Capturing a view still lets the walk continue into its children, so nested
                // candidates are recorded too.
                return captureNode(idSelector, classNameSelector, view, flags);
            }
            return TraversalResult.Continue;
        }

        public TraversalResult captureNode(String idSelector, String classNameSelector, View view, VisibilityFlags flags) {
            boolean isTextView = view instanceof TextView;
            // Group flags take precedence over sensitivity: the text is kept but passed through
            // the group's transformation.
            if (isTextView && flags.hasGroup()) {
                TextView textView = (TextView) view;
                ViewElementInfo element = new ViewElementInfo(textView,
                        ViewUtils.nonEmptyString(textView.getText()),
                        idSelector, classNameSelector);
                elements.add(element.withTransformation(flags.getGroup()));
                textCaptured = true;
            } else if (isTextView && !isTextSuppressed(view, flags)) {
                TextView textView = (TextView) view;
                ViewElementInfo element = new ViewElementInfo(textView,
                        ViewUtils.nonEmptyString(textView.getText()),
                        idSelector, classNameSelector);
                elements.add(element);
                textCaptured = true;
            } else {
                ViewElementInfo element = new ViewElementInfo().fillFromView(view, idSelector, classNameSelector);
                elements.add(element);
            }
            return TraversalResult.Continue;
        }

        public final boolean isTextSuppressed(View view, VisibilityFlags flags) {
            return flags.isSensitive() ||
                    ViewUtils.isContainedInAny(view, event.getRects());
        }

        public boolean isCandidate(View view) {
            // Any single test is enough, so a plain layout with an id or a tag is captured even
            // when it shows no content.
            return ViewUtils.isInteractable(view) ||
                    view instanceof TextView ||
                    view instanceof ImageView ||
                    !TextUtils.isEmpty(view.getContentDescription()) || view.getId() != View.NO_ID ||
                            view.getTag() != null;
        }
    }

    @Override
    public Collection<Integer> getConfigKeys() {
        return ConfigNode.DEFAULT_KEYS;
    }

    @Override
    public void applyConfig(ConfigNode config) {
        // Replaces the settings for later walks; a collector that is already built keeps the
        // instance it was given.
        this.selectorSettings = SelectorBuilderSettings.fromConfig(config);
    }
}
