package app.snapshot;

import android.view.View;

import java.util.EnumSet;
import java.util.Set;

import app.events.EventTrigger.EventKind;
import app.events.EventInfo;
import app.events.ViewSegmentTracker;
import app.monitor.ElementGroup;
import app.overlay.AppState;
import app.overlay.PluginRegistry;
import app.tasks.MainThreadChecker;
import config.BitmapCache;
import config.ImageSettings;
import logging.Logger;
import logging.LoggerFactory;

/**
 * Takes the snapshot of screen and view events: the screen with its sensitive views masked
 * (SensitiveViewDetector), drawn by the SnapshotRenderer with BitmapCache's settings into the
 * event's payload (pageState). A screen whose rules record nothing (level 5) or exclude snapshots
 * for the event's action gets none.
 */
public class SnapshotProcessor extends BaseEventProcessor {
    public static final Logger LOG = LoggerFactory.getLogger(SnapshotProcessor.class);
    public static final Set<EventKind> SNAPSHOT_KINDS = EnumSet.of(EventKind.Activity, EventKind.Fragment,
            EventKind.Dialog, EventKind.StartScreenName, EventKind.Touch, EventKind.View, EventKind.Key);

    public final SnapshotRenderer renderer;
    public final BitmapCache bitmapCache;
    public final SensitiveViewDetector detector;
    public final MainThreadChecker threadChecker;

    public SnapshotProcessor(SnapshotRenderer renderer, BitmapCache bitmapCache, PluginRegistry registry,
                             SensitiveViewDetector detector, MainThreadChecker threadChecker) {
        super(registry);
        this.renderer = renderer;
        this.bitmapCache = bitmapCache;
        this.detector = detector;
        this.threadChecker = threadChecker;
    }

    @Override
    public ProcessResult processEvent(EventKind kind, EventInfo info, ViewSegmentTracker tracker) {
        ElementGroup rules = info.getTreeNode();
        View target = info.getTargetView();
        if (!SNAPSHOT_KINDS.contains(kind) || rules == null || target == null || rules.getLevel() == 5
                || rules.excludeSnapshotOnActions.contains(info.getActionType())) {
            return ProcessResult.Processed;
        }
        if (!threadChecker.isOnUiThread()) {
            LOG.log('w', "Snapshot of %s skipped: views are drawn on the UI thread only", kind);
            return ProcessResult.Processed;
        }
        View root = target.getRootView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return ProcessResult.Processed;
        }
        boolean renderNodes = ((AppState) services.getPlugin(2)).isHardwareAccelerated();
        SensitiveViewDetector.DetectionResult masking = detector.detectViewMaskingFull(info, root, rules, renderNodes, false);
        try {
            ImageSettings settings = bitmapCache.getSettings(root.getResources().getDisplayMetrics().densityDpi, info.getType());
            info.setPageState(renderer.render(root, masking, settings));
            info.setImageSettings(settings);
        } finally {
            masking.restoreDrawingCache();
        }
        return ProcessResult.Processed;
    }
}
