/*
 * Decides, for each screen and orientation, whether to capture a clickmap, that is the list of
 * clickable views, when a screen is entered and, if configured, on taps. shouldCapture checks that
 * the feature is enabled and the trigger is eligible, then either forces the capture or requires
 * that this screen name was not yet captured in the current orientation bit, that the per-session
 * cap has not been reached, and that a random draw succeeds. On a capture, the view tree is walked
 * with a fresh ClickableViewVisitor, the views become the event's children, the event is typed
 * clickMap and gets a new UUID, and the orientation bit is OR-ed into capturedOrientations.
 * applyConfig has to run first, because enabled starts false and the selector settings are set
 * only there.
 */
package app.snapshot;

import android.view.View;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import config.ConfigNode;
import config.ConfigSource;
import config.FeatureFlags;
import app.events.EventTrigger.EventKind;
import app.events.EventInfo;
import app.events.ViewElementInfo;
import app.events.ViewSegmentTracker;
import app.events2.EventAction;
import app.events2.EventType;
import logging.Logger;
import logging.LoggerFactory;
import app.monitor.CaptureFeature;
import app.monitor.ElementGroup;
import app.monitor.ViewTracker;
import app.overlay.PluginRegistry;
import app.monitor2.ScreenTracker.ScreenNamesState;
import app.telemetry2.CollectionUtils;
import view.helpers.Traverser;

/**
 * Describe the active views in the current screen
 *
 */

public class ClickmapProcessor extends BaseEventProcessor implements ConfigSource {
    public static final Logger LOGGER = LoggerFactory.getLogger(ClickmapProcessor.class);

    public static final SecureRandom random = new SecureRandom();
    /**
     * Screen-entry kinds; any other event qualifies only as a tap-like action when captureOnTap is
     * set.
     */
    public static final Set<EventKind> CAPTURE_TRIGGERS = EventSets.setOf(
        EventKind.Activity, EventKind.Fragment, EventKind.Dialog, EventKind.StartScreenName);

    public boolean captureOnTap;
    public boolean forceClickmap;
    public int maxClickmapsPerSession;
    public float captureChance;
    public boolean enabled;

    /**
     * Counts successful draws for the life of the processor; it is raised even when the traversal
     * afterwards finds no views.
     */
    public int capturedCount;
    /**
     * Maps a screen name to the OR of the orientation bits already captured for it;
     * ConcurrentHashMap rejects null keys, so screen names passed in must not be null.
     */
    public final Map<String, Integer> capturedOrientations = new ConcurrentHashMap<String, Integer>();
    public SelectorBuilderSettings config;

    public final ViewTracker viewTree;
    public final Traverser<View> traverser;
    public final FeatureFlags featureFlags;

    public ClickmapProcessor(PluginRegistry services, Traverser<View> traverser) {
        this.traverser = traverser;
        this.services = services;
        this.featureFlags = (FeatureFlags) services.getPlugin(12);
        this.viewTree = (ViewTracker) services.getPlugin(7);
    }

    @Override
    public ProcessResult processEvent(EventKind eventKind, EventInfo ei, ViewSegmentTracker viewSession) {
        // Retried events skip the traversal but still go through shouldCapture, so they use up a
        // draw and count towards the cap.
        if(ei.getRetryCount() >0){
            // not a first time event - no traversal, only a new uuid and the capture record
            if(shouldCapture(ei, eventKind)) {
                ei.setEventUuid(UUID.randomUUID());
                recordCapture(eventKind, ei, ei.getOrientation());
            }
        } else if (shouldCapture(ei, eventKind)) {
            LOGGER.log('d', "About to capture clickmap for screen %s", ei.getLocatorInfo().getPrimaryName());
            long travStart = System.currentTimeMillis();
            // Null when the root view has no resources; the isNullOrEmpty check below covers that.
            Collection<ViewElementInfo> views = collectClickableViews(ei.getTargetView(), ei.getTreeNode());
            // The timing is stored even when no views are found.
            ei.putCustomData("ClickableViewsTotalTraverseTimeMillis", System.currentTimeMillis() - travStart);
            int mask = ei.getOrientation();
            if (!CollectionUtils.isNullOrEmpty(views)) {
                ei.setChildren(views);
                // mark event as clickmap
                ei.setType(EventType.clickMap);
                // on new "main" event assign new event uuid
                ei.setEventUuid(UUID.randomUUID());
                recordCapture(eventKind, ei, mask);
            }
        }
        return ProcessResult.Processed;
    }

    public final String getScreenName(EventInfo ei){
        if (ei.getActionType() == EventAction.Alert) {
            return buildDialogName(ei);
        } else {
            return ei.getLocatorInfo().getPrimaryName();
        }
    }

    /**
     * Synchronized, so only one traversal runs at a time on this processor; a new visitor per call
     * keeps picker state from carrying over.
     */
    public final synchronized Collection<ViewElementInfo> collectClickableViews(View rootView, ElementGroup scope) {
        if(rootView.getResources() == null) return null;
        ClickableViewVisitor viewCollector = new ClickableViewVisitor(viewTree, rootView.getResources().getDisplayMetrics(), config, scope);
        traverser.traverse(rootView, viewCollector);
        return viewCollector.clickableViews;
    }

    /**
     * Picks the capture key for each kind; kinds other than the five listed record nothing.
     */
    public final void recordCapture(EventKind eventKind, EventInfo ei, int mask){
        if (eventKind == EventKind.Activity) {
            String activityName = ei.getLocatorInfo().activityName;
            recordClickmapFlag(activityName, mask);
        }

        if (eventKind == EventKind.Fragment) {
            String fragmentName = CollectionUtils.joinNonNull(ei.getLocatorInfo().fragmentNames);
            recordClickmapFlag(fragmentName, mask);
        }

        if (eventKind == EventKind.StartScreenName) {
            recordClickmapFlag(ei.getLocatorInfo().screenName, mask);
        }

        if (eventKind == EventKind.Dialog) {
            recordClickmapFlag(buildDialogName(ei), mask);
        }

        if (eventKind == EventKind.Touch) {
            recordClickmapFlag(ei.getLocatorInfo().getPrimaryName(), mask);
        }
    }

    /**
     * OR-merges the bits: stored 0b0010 plus orientation 0b0100 gives 0b0110.
     */
    public final void recordClickmapFlag(String screenName, int orientation) {
        Integer flags = capturedOrientations.get(screenName);
        Integer newFlags = (flags == null) ? Integer.valueOf(orientation) : Integer.valueOf(orientation | flags.intValue());
        capturedOrientations.put(screenName, newFlags);
    }

    public final boolean shouldCapture(EventInfo ei, EventKind eventKind) {
        if (!enabled) return false;

        if (!isEligibleEvent(ei, eventKind)) return false;

        // A forced capture skips the orientation check, the cap and the draw, and does not raise
        // capturedCount.
        if (forceClickmap) return true;

        // resolve the screen name the capture flags are kept under
        ScreenNamesState screenState = ei.getLocatorInfo();
        // Activity name is the key unless the kind or a tap-like action selects a different one
        // below.
        String screenName = screenState.activityName;

        if (eventKind == EventKind.Fragment) {
            screenName = CollectionUtils.joinNonNull(screenState.fragmentNames);
        } else if (eventKind == EventKind.StartScreenName) {
            screenName = screenState.screenName;
        } else if (eventKind == EventKind.Dialog) {
            screenName = buildDialogName(ei);
        } else if (EventAction.isTapLike(ei.getActionType())) {
            screenName = getScreenName(ei);
        }

        if (!isNotCapturedYet(ei, screenName)){
            return false;
        }

        if (capturedCount >= maxClickmapsPerSession){
            return false;
        }

        // Example: captureChance 0.1 gives rnd 10; nextInt(100)+1 is 1 to 100, so the capture
        // happens on a draw of 10 or less, a 10% chance. 1.0 always captures; 0 returns before
        // drawing.
        float rnd = captureChance * 100;
        if(rnd == 0) return false;
        boolean shouldCapture = rnd >= (random.nextInt(100) + 1);
        if(shouldCapture) capturedCount++;
        return shouldCapture;
    }

    /**
     * Example: stored 0b0110 with current orientation 0b0010 gives a nonzero AND, so the screen
     * counts as captured; orientation 0b0001 gives 0 and it does not.
     */
    public final boolean isNotCapturedYet(EventInfo ei, String screenName) {
        Integer capturedFlags = capturedOrientations.get(screenName);
        int flags = capturedFlags==null ? 0 : capturedFlags.intValue();
        int mask = ei.getOrientation();
        return (mask & flags) == 0;
    }

    @Override
    public Collection<Integer> getConfigKeys() {
        return ConfigNode.SUPPORTED_FEATURES;
    }

    public final boolean isEligibleEvent(EventInfo ei, EventKind eventKind) {
        // Example: a tap-like Touch passes only when captureOnTap is true; an Activity event
        // passes whatever the action type is.
        if (!CAPTURE_TRIGGERS.contains(eventKind)  && (!EventAction.isTapLike(ei.getActionType()) || !captureOnTap)) {
            return false;
        }
        // A strict tree node or a sealed event is never captured.
        return !ei.getTreeNode().isStrict() && !ei.isSealed();
    }

    public final String buildDialogName(EventInfo ei){
        // The key joins the activity name with the target view's string form, so two dialogs in
        // one activity get separate keys only when their string forms differ.
        return ei.getLocatorInfo().activityName + ">Dialog>" + ei.getTargetView();
    }

    @Override
    public String toString() {
        return ClickmapProcessor.class.getSimpleName();
    }

    @Override
    public void applyConfig(ConfigNode node) {
        // Re-read on each config apply; when it is off, the other fields keep their earlier
        // values, but shouldCapture returns false before it reads them.
        this.enabled = featureFlags.isEnabled(CaptureFeature.clickmap);
        ConfigNode agentConf = node.getChild("clickmap");
        if (enabled) {
            captureOnTap = agentConf.getOrDefault("captureOnTap", false);
            forceClickmap = agentConf.getOrDefault("forceClickmap", false);
            // Defaults are one clickmap per session and a 0.1 chance.
            maxClickmapsPerSession = agentConf.getOrDefault("clickmapsPerSession", 1);
            captureChance = agentConf.getFloatOrDefault("clickmapCaptureChance", 0.1f);
            config = SelectorBuilderSettings.fromConfig(node);
            LOGGER.log('i', "Clickmap feature enabled with configuration:" +
                        "[forceClickmap: %b; maxClickmapToCapture: %d; clickmapCaptureChance: %f; " +
                        " selectorBuilderSettings:%s]",
                    forceClickmap, maxClickmapsPerSession, captureChance, config);
        }
    }
}
