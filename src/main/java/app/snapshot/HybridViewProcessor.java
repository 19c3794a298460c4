/*
 * In hybrid mode, searches a recording event's target view tree for the first WebView and
 * registers it with the agent on the UI thread. It then discards touch events whose position lies
 * inside that WebView's bounds. Crash and debug events, non-recording events, and every event when
 * hybrid mode is off or no renderer is set pass through as Processed. The WebViewVisitor carries
 * the found bounds back to processEvent after the traversal.
 */
package app.snapshot;

import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;

import app.events.EventTrigger.EventKind;
import app.events.EventInfo;
import app.events.ViewSegmentTracker;
import app.report.ConfigSource;
import app.tasks.UiExecutor;
import app.tasks.UiExecutorImpl;
import agent.core.Agent;
import logging.Logger;
import logging.LoggerFactory;
import view.helpers.Traverser;
import view.helpers.ViewUtils;

public class HybridViewProcessor extends BaseEventProcessor {
    public static final Logger LOGGER = LoggerFactory.getLogger(HybridViewProcessor.class);

    public final Boolean hybridMode;
    public final Traverser<View> viewWalker;
    public final UiExecutor timeoutScheduler;
    public final PluginViewRenderer renderer;

    public HybridViewProcessor(ConfigSource config, PluginViewRenderer renderer, UiExecutor timeoutScheduler, Traverser<View> viewWalker) {
        this.viewWalker = viewWalker;
        // Read from config metadata with a default of false, then unboxed in processEvent.
        this.hybridMode = config.getMetaValueOrDefault("isHybridMode", Boolean.FALSE);
        this.timeoutScheduler = timeoutScheduler;
        this.renderer = renderer;
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    @Override
    public ProcessResult processEvent(EventKind trigger, EventInfo event, ViewSegmentTracker viewSegmentTracker) {
        if (trigger != EventKind.Crash && trigger != EventKind.Debug && hybridMode) {

            if (renderer != null && event.isRecording()) {
                // A fresh visitor is made for each event, so webViewBounds starts null and no
                // bounds from an earlier event carry over.
                WebViewVisitor webViewVisitor = new WebViewVisitor(timeoutScheduler);
                this.viewWalker.traverse(event.getTargetView(), webViewVisitor);

                if (webViewVisitor.webViewBounds != null && trigger == EventKind.Touch) {

                    // Positions are tried in order: layout position, then current pointer, then
                    // previous pointer. Pointer coordinates are rounded, so (10.6, 20.4) is tested
                    // as (11, 20). Any hit discards the event.
                    if (event.getLayoutPosition() != null && webViewVisitor.webViewBounds.contains(event.getLayoutPosition().x, event.getLayoutPosition().y)) {
                        return ProcessResult.Discard;
                    } else if (event.getEventSource() != null && webViewVisitor.webViewBounds.contains(Math.round(event.getEventSource().getX()), Math.round(event.getEventSource().getY()))) {
                        return ProcessResult.Discard;
                    } else if (event.getPreviousSource() != null && webViewVisitor.webViewBounds.contains(Math.round(event.getPreviousSource().getX()), Math.round(event.getPreviousSource().getY()))) {
                        return ProcessResult.Discard;
                    }
                }
            }
        }

        return ProcessResult.Processed;
    }

    public static class WebViewVisitor extends Traverser.SimpleTraverser {
        public final UiExecutor scheduler;
        /**
         * Set only after the UI-thread tracking wait returns without throwing; otherwise it stays
         * null.
         */
        public Rect webViewBounds;

        public WebViewVisitor(UiExecutor scheduler) {
            this.scheduler = scheduler;
        }

        @Override
        public Traverser.TraversalResult visitView(View view, int depth) {
            if (view instanceof WebView) {
                try {
                    // Blocks this thread for up to 200 ms while the view is tracked on the UI
                    // thread. If the wait throws, the outer catch logs it and the bounds are left
                    // unset.
                    scheduler.runOnUiThreadAndWait(new UiExecutorImpl.SyncUiAction() {
                        @Override
                        public void perform() {
                            try {
                                Agent.trackView(view);
                            } catch (Exception e) {
                                HybridViewProcessor.getLogger().logException('e', "error trying to track web view for flutter", e);
                            }
                        }
                    }, 200L);

                    webViewBounds = ViewUtils.getViewBounds(view);

                } catch (Exception e) {
                    HybridViewProcessor.getLogger().logException('e', "error trying to track web view for flutter", e);
                }
                // Stops at the first WebView found, even when tracking failed, so only one
                // WebView's bounds are ever checked.
                return Traverser.TraversalResult.Stop;
            }
            return Traverser.TraversalResult.Continue;
        }
    }
}
