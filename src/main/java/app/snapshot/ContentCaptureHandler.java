/*
 * Collects visible text and maskable views from an event's view hierarchy and attaches them to
 * that EventInfo. processEvent uses the feature flags and the capture mode to decide whether text
 * capture, masking collection or both apply. It then walks the target view and each tracked
 * dependency view with a single ContentCaptureVisitor through the shared Traverser. After each
 * walk, captureView copies the visitor's results into the event. applyConfig replaces the capture
 * mode, the two length limits and the selector settings that later visitors receive.
 */
package app.snapshot;

import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsSeekBar;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import agent.core.VisibilityFlags;
import app.events.EventTrigger;
import app.events.EventInfo;
import app.events.ViewElementInfo;
import app.events.ViewSegmentTracker;
import app.events2.EventAction;
import app.monitor.CaptureFeature;
import app.monitor.ViewTracker;
import app.monitor2.ScreenTracker;
import app.overlay.AppState;
import app.overlay.PluginRegistry;
import app.telemetry2.CollectionUtils;
import config.ConfigNode;
import config.ConfigSource;
import config.FeatureFlags;
import device.DeviceInfoCollector;
import view.helpers.Traverser;
import view.helpers.ViewUtils;

public class ContentCaptureHandler extends BaseEventProcessor
implements ConfigSource {
    /**
     * Minimum capture mode each event kind needs; isCaptureAllowed falls back to 5 for kinds not
     * listed.
     */
    public static final Map<EventTrigger.EventKind, Integer> TYPE_PRIORITY = new HashMap(4);
    /**
     * Minimum capture mode each gesture action needs; isCaptureAllowed checks it before
     * TYPE_PRIORITY whenever the event's action is listed here.
     */
    public static final Map<EventAction, Integer> GESTURE_PRIORITY = new HashMap(4);
    public final Traverser<View> viewTraverser;

    public final SensitiveViewDetector sensitiveViewDetector;

    public final FeatureFlags featureFlags;

    public final ScreenTracker screenTracker;

    public final ViewTracker viewTracker;

    public final AppState appState;
    /**
     * Compared with priorities in isCaptureAllowed. It starts at 2 ("segments") until applyConfig
     * runs; a missing captureOn there gives "gestures", which is 3.
     */
    public Integer captureMode = 2;

    /**
     * maxElementLength rejects any single text longer than it. maxViewLength caps the summed
     * length of text captured per visitor, and one visitor covers the target view and all its
     * dependency views.
     */
    public int maxElementLength = 1000;
    public int maxViewLength = 10000;

    /**
     * Null until applyConfig runs; each new visitor receives it unchanged as its selector options.
     */
    public SelectorBuilderSettings captureConfig;


    public ContentCaptureHandler(SensitiveViewDetector sensitiveViewDetector,
                                 Traverser<View> viewTraverser,
                                 PluginRegistry pluginRegistry) {
        this.viewTraverser = viewTraverser;
        this.featureFlags = (FeatureFlags) pluginRegistry.getPlugin(12);
        this.screenTracker = (ScreenTracker) pluginRegistry.getPlugin(28);
        this.viewTracker = (ViewTracker) pluginRegistry.getPlugin(7);
        this.appState = (AppState) pluginRegistry.getPlugin(2);
        this.sensitiveViewDetector = sensitiveViewDetector;

    }

    /**
     * Matching ignores case, so "Gestures" gives 3; null or unknown names give 2, the same as
     * "segments".
     */
    public static int parseCaptureMode(String value) {
        if ("screens".equalsIgnoreCase(value)) {
            return 1;
        } else if ("segments".equalsIgnoreCase(value)) {
            return 2;
        } else if ("gestures".equalsIgnoreCase(value)) {
            return 3;
        } else if ("motionGestures".equalsIgnoreCase(value)) {
            return 4;
        } else {
            return 2;
        }
    }

    @Override
    public ProcessResult processEvent(EventTrigger.EventKind triggerMethod, EventInfo eventInfo, ViewSegmentTracker processContext) {
        // Retried events skip traversal and are only re-activated, provided capture is still
        // allowed and content capture is on.
        if (eventInfo.getRetryCount() > 0) {
            if (isCaptureAllowed(eventInfo, triggerMethod)
                    && this.featureFlags.isEnabled(CaptureFeature.contentCapture)) {
                eventInfo.activate();
            }
            return ProcessResult.Processed;
        }
        if (!this.featureFlags.isEnabled(CaptureFeature.contentCapture)
                && !this.featureFlags.isEnabled(CaptureFeature.maskingInfo)) {
            return ProcessResult.Processed;
        }
        if (eventInfo.getTreeNode().getLevel() == 5) {
            return ProcessResult.Processed;
        } else {
            View view = eventInfo.getTargetView();
            Collection<View> dependencies = eventInfo.getPluginTracker().getViews();

            boolean captureText =
                    isCaptureAllowed(eventInfo, triggerMethod)
                    && this.featureFlags.isEnabled(CaptureFeature.contentCapture);

            boolean maskingMode = this.featureFlags.isEnabled(CaptureFeature.maskingInfo);
            // Nothing is walked when there is no target view, or when neither text capture nor
            // masking is active.
            if (view == null || (!captureText && !maskingMode)) {
                return ProcessResult.Processed;
            }

            // The visitor resolves sensitivity through the event's tree node. If the screen names
            // changed after the event was built, both the locator info and the tree node are
            // replaced here before traversal.
            ScreenTracker.ScreenNamesState namesState = this.screenTracker.getScreenNamesState();
            if (!eventInfo.getLocatorInfo().equals(namesState)) {
                eventInfo.setLocatorInfo(namesState);
                eventInfo.setTreeNode(this.viewTracker.createViewBinding(namesState));
            }
            // Views are tested against the full display rectangle; for example, a 1080x2340
            // display gives Rect(0,0,1080,2340). Views outside it are neither masked nor captured.
            DisplayMetrics displayMetrics = DeviceInfoCollector.getDisplayMetrics(view.getContext());
            Rect screenBounds = new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
            // One visitor serves the target and every dependency, so textLength and textElements
            // accumulate across all of them and maxViewLength limits the combined total.
            ContentCaptureVisitor visitor = new ContentCaptureVisitor(screenBounds,
                    captureText,
                    maskingMode,
                    eventInfo,
                    captureConfig,
                    this.maxElementLength,
                    this.maxViewLength);
            this.captureView(visitor, eventInfo, view);
            if (!CollectionUtils.isEmpty(dependencies)) {
                for (View dependency : dependencies) {
                    this.captureView(visitor, eventInfo, dependency);
                }
            }
            return ProcessResult.Processed;
        }
    }

    /**
     * Runs one traversal and pushes its results into the event. textElements is not cleared here,
     * so each call passes every element this visitor has gathered so far, while masked elements
     * are cleared after copying. The event is activated whenever the accumulated text set is
     * non-empty.
     */
    public final void captureView(ContentCaptureVisitor visitor, EventInfo eventInfo, View view) {
        this.viewTraverser.traverse(view, visitor);
        Set<ViewElementInfo> textElements = visitor.textElements;
        eventInfo.addElements(textElements);
        if (visitor.isMaskingEnabled()) {
            eventInfo.addChildren(visitor.getMaskedElements());
            // Cleared, so the next view on the shared visitor adds only its own entries.
            visitor.getMaskedElements().clear();
        }
        if (!CollectionUtils.isEmpty(textElements)) {
            eventInfo.activate();
        }
    }

    /**
     * The action's priority takes precedence over the kind's. When neither is mapped the priority
     * is 5, which no mode from parseCaptureMode (at most 4) reaches. Example: mode 3 ("gestures")
     * allows Tap (3) and Fragment (2) but not Swipe (4).
     */
    public final boolean isCaptureAllowed(EventInfo eventInfo, EventTrigger.EventKind eventKind) {
        Integer priority = null;
        EventAction action = eventInfo.getActionType();
        if(action != null && GESTURE_PRIORITY.containsKey(action)) {
            priority = GESTURE_PRIORITY.get(action);
        }
        else if(TYPE_PRIORITY.containsKey(eventKind)) {
            priority = TYPE_PRIORITY.get(eventKind);
        }
        if(priority == null) {
            priority = 5;
        }
        return this.captureMode >= priority;
    }

    @Override
    public Collection<Integer> getConfigKeys() {
        return ConfigNode.CONTENT_CAPTURE_FEATURE_IDS;
    }

    @Override
    public void applyConfig(ConfigNode config) {
        // Each value falls back to the default passed to get, so a missing captureOn yields mode 3
        // rather than the field's initial 2.
        ConfigNode captureNode = config.getChild("contentCapture");
        this.captureMode = ContentCaptureHandler.parseCaptureMode(captureNode.get("captureOn", "gestures"));
        this.maxViewLength = captureNode.get("maxViewLength", 10000);
        this.maxElementLength = captureNode.get("maxElementLength", 1000);
        // Built from the whole config node, not from the contentCapture child.
        this.captureConfig = SelectorBuilderSettings.fromConfig(config);
    }

    static {
        TYPE_PRIORITY.put(EventTrigger.EventKind.Activity, 1);
        TYPE_PRIORITY.put(EventTrigger.EventKind.Dialog, 1);
        TYPE_PRIORITY.put(EventTrigger.EventKind.Fragment, 2);
        TYPE_PRIORITY.put(EventTrigger.EventKind.StartScreenName, 1);
        TYPE_PRIORITY.put(EventTrigger.EventKind.Key, 3);

        GESTURE_PRIORITY.put(EventAction.Tap, 3);
        GESTURE_PRIORITY.put(EventAction.LongPress, 3);
        GESTURE_PRIORITY.put(EventAction.Swipe, 4);
        GESTURE_PRIORITY.put(EventAction.Scroll, 4);
    }

    /**
     * Traverser callback created for one processEvent call; its fields carry state across every
     * view it is handed.
     */
    public static class ContentCaptureVisitor extends Traverser.ViewNodeAdapter {
        public final Rect screenBounds;
        public final boolean captureText;
        public final boolean maskingEnabled;
        public final int maxViewLength;
        public final int maxElementLength;

        /**
         * Insertion-ordered set: an element already present is not added again, and its length is
         * not counted twice.
         */
        public final Set<ViewElementInfo> textElements = new LinkedHashSet<>();
        public final List<ViewElementInfo> maskedElements = new ArrayList<>();
        public final Traverser.TraversalConfig traversalConfig;
        public final EventInfo eventInfo;
        public final SelectorBuilderSettings config;

        /**
         * Running total of captured text lengths; fitsLengthLimits keeps it at or below
         * maxViewLength.
         */
        public int textLength = 0;

        public ContentCaptureVisitor(Rect screenBounds,
                                     boolean captureText,
                                     boolean collectMaskingInfo,
                                     EventInfo eventInfo,
                                     SelectorBuilderSettings config,
                                     int maxElementLength,
                                     int maxViewLength) {
            this.screenBounds = screenBounds;
            this.eventInfo = eventInfo;
            this.config = config;
            this.maxElementLength = maxElementLength;
            this.maxViewLength = maxViewLength;
            // With masking on, the traverser is asked to collect ids but not class names;
            // otherwise the builder's own defaults apply.
            Traverser.TraversalConfig.Builder configBuilder = new Traverser.TraversalConfig.Builder();
            if(collectMaskingInfo) {
                configBuilder.collectIds = true;
                configBuilder.collectClassNames = false;
            }
            this.traversalConfig = configBuilder.build();
            this.captureText = captureText;
            this.maskingEnabled = collectMaskingInfo;

        }

        @Override
        public SelectorBuilderSettings getOptions() {
            return this.config;
        }

        @Override
        public Traverser.TraversalConfig getConfig() {
            return this.traversalConfig;
        }

        @Override
        public Traverser.TraversalResult visit(String idSelector, String classNameSelector, View view, int level) {
            // A view that is not shown prunes its whole subtree before any masking or text check.
            if (!ViewUtils.isShownOnScreen(view)) {
                return Traverser.TraversalResult.IgnoreChildren;
            }
            final boolean visible = ViewUtils.intersects(view, this.screenBounds);
            // Masking is recorded before the sensitivity check below. A maskable on-screen view is
            // therefore listed even when its subtree is then skipped as sensitive, grouped or
            // inside one of the event's rects.
            if(this.maskingEnabled && isMaskableView(view) && visible) {
                this.maskedElements.add(new ViewElementInfo().fillFromView(view, idSelector, classNameSelector));
            }
            final VisibilityFlags mask = this.eventInfo.getTreeNode().resolveForView(view, idSelector, true);
            if(!visible || mask.isSensitive() || mask.hasGroup() || ViewUtils.isContainedInAny(view,this.eventInfo.getRects())) {
                return Traverser.TraversalResult.IgnoreChildren;
            }

            if (view instanceof TextView) {
                TextView textView = (TextView)view;
                CharSequence message = textView.getText();
                if (this.captureText) {
                    // Text is kept only when it is non-empty, within both limits and new to the
                    // set; only then does textLength grow.
                    if(!TextUtils.isEmpty(message) && fitsLengthLimits(message) && this.textElements.add(new ViewElementInfo().fillFromView(view, idSelector, classNameSelector)
                            .fillFromTextView(textView))){
                        textLength += message.length();
                    }
                    // fitsLengthLimits never lets the total pass maxViewLength, so this fires only
                    // when the total lands exactly on it. With limit 10000, 9200 captured plus an
                    // 800-character text reaches 10000 and stops the whole traversal. A
                    // 900-character text at 9200 is skipped instead, and the walk continues.
                    if(textLength >= this.maxViewLength) {
                        return Traverser.TraversalResult.Stop;
                    }
                }
            }
            return Traverser.TraversalResult.Continue;
        }

        /**
         * Example with limits 1000 and 10000: a 1200-character text fails the first test, and a
         * 500-character text with 9600 already counted fails the second.
         */
        public final boolean fitsLengthLimits(CharSequence message) {
            return message.length() <= this.maxElementLength && this.textLength + message.length() <= this.maxViewLength;
        }

        public List<ViewElementInfo> getMaskedElements() {
            return maskedElements;
        }

        /**
         * Text, image, web and seek-bar views, subclasses included, are the only kinds recorded
         * for masking.
         */
        public final boolean isMaskableView(View view) {
            return (view instanceof TextView
            || (view instanceof ImageView)
            || (view instanceof WebView)
                || (view instanceof AbsSeekBar));
        }

        public boolean isMaskingEnabled() {
            return maskingEnabled;
        }
    }
}
