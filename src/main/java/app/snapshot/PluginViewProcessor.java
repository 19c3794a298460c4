/*
 * Prepares recording events from a plugin-rendered UI in several steps. It moves pointer positions
 * onto the render surface's origin and finds the plugin view to capture. It then asks the renderer
 * on the UI thread to record that view's tree, applies the result to the event's plugin tracker,
 * and finally picks a click target inside the event's bounds. An external tracker with a
 * resolvable view skips straight to click-target collection. Unknown tracker types, an empty
 * element list or a missing plugin view make processEvent return Discard, while crash, debug and
 * non-recording events pass as Processed untouched.
 */
package app.snapshot;

import android.graphics.Rect;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Collection;

import app.events.EventInfo;
import app.events.EventTrigger;
import app.events.ViewSegmentTracker;
import app.input.ErrorReporter;
import app.input.PointerPosition;
import app.overlay.AppState;
import app.tasks.UiExecutor;
import app.tasks.UiExecutorImpl;
import app.telemetry2.CollectionUtils;
import app.window.ActivityViewSource;
import app.plugins.PluginTracker;
import app.plugins.ViewContext;
import app.errors.HandlerTimeoutException;
import logging.Logger;
import logging.LoggerFactory;
import view.helpers.Traverser;
import view.helpers.TraverserFactory;
import view.helpers.ViewUtils;

public class PluginViewProcessor extends BaseEventProcessor {

    public static final Logger LOGGER = LoggerFactory.getLogger(PluginViewProcessor.class);
    public final AppState elements;
    public final UiExecutor timeoutScheduler;
    public final ErrorReporter errorReporter;
    public final PluginViewRenderer renderer;

    public PluginViewProcessor(AppState elements, PluginViewRenderer renderer, UiExecutor timeoutScheduler, ErrorReporter errorReporter) {
        this.elements = elements;
        this.renderer = renderer;
        this.timeoutScheduler = timeoutScheduler;
        this.errorReporter = errorReporter;
    }

    @Override
    public ProcessResult processEvent(EventTrigger.EventKind trigger, EventInfo event, ViewSegmentTracker viewSegmentTracker) {
        if (trigger != EventTrigger.EventKind.Crash && trigger != EventTrigger.EventKind.Debug) {

            if (!event.isRecording()) {
                return ProcessResult.Processed;
            }

            // Runs before the tracker checks, so pointer positions are moved even for events that
            // are later discarded.
            adjustForRenderView(event);

            PluginTracker data = event.getPluginTracker();

            if (data.isUnknownType()) {
                LOGGER.log('e', "PluginViewManager is of unknown type! process Discard!");
                return ProcessResult.Discard;
            }

            // resolveView may create a view and store it on the context, so later events reuse it.
            // This path makes no render request.
            if (data.isExternal() && resolveView(data.getViewContext()) != null) {
                collectClickTarget(event);
                return ProcessResult.Processed;
            }

            // 1. Get F-PluginViewStack
            ActivityViewSource viewSource = findActiveElement();
            if (viewSource == null) {
                LOGGER.log('e', "ExternalViewElement doesn't exist in stack!, Process Discarded");
                return ProcessResult.Discard;
            }

            // 2. Find the cached F-Plugin_ view
            View view = findPluginView(event, viewSource);
            if (view == null) {
                LOGGER.log('e', "Attempting to fetch F-PluginView failed, Process Discarded");
                return ProcessResult.Discard;
            }

            // 3. Request for PluginData
            fetchPluginData(event, viewSource, view, data);

            // 4. Check for Click Target in processed view
            collectClickTarget(event);
        }

        return ProcessResult.Processed;
    }

    /**
     * A cached first child wins. A view found by search is cached as the source's child.
     */
    public final View findPluginView(EventInfo event, ActivityViewSource viewSource) {
        View view = getCachedView(viewSource);
        if (view == null) {
            view = findPluginViewAt(event);
            if (view != null) {
                // Reached only when getCachedView found no first child, so the found view is kept
                // for the next event from this source.
                viewSource.getChildViews().add(view);
            }
        }
        return view;
    }

    public final View resolveView(final ViewContext context) {
        // if null return from here, this is error condition expectations!
        if (context == null) return null;

        // An existing view on the context wins; otherwise the renderer creates one and it is
        // stored back on the context. Returns null when the context is null or creation yields
        // nothing.
        View view = context.getView();
        if (view != null) {
            return view;
        }

        view = renderer.createPluginView(context);

        if (view != null) {
            context.setView(view);
            return view;
        }

        return null;
    }

    public final View getCachedView(ActivityViewSource viewSource) {
        View result = null;

        if (!CollectionUtils.isEmpty(viewSource.getChildViews())) {
            result = viewSource.getChildViews().get(0);
        }

        return result;
    }

    public final void adjustCoordinates(Rect container, EventInfo event) {

        PointerPosition position = event.getEventSource();
        // Positions are snapped to the container's top-left corner, not offset. With container
        // (100, 200, 500, 800), a pointer at (150, 300) and its previous position both become
        // (100, 200). A pointer outside the container leaves both positions unchanged, even if the
        // previous one is inside.
        if (containsPoint(container, position)) {
            position.setPosition(container.left, container.top);
            PointerPosition lop = event.getPreviousSource();
            if (lop != null) {
                lop.setPosition(container.left, container.top);
            }
        }
    }

    public final void collectClickTarget(EventInfo event) {

        View targetView = event.getPluginTracker().findView("F-Plugin_Activity");
        final Rect bounds = event.getBounds();

        if (bounds == null || targetView == null) {
            return;
        }

        // Reverse depth-first walk from the plugin activity view. The first view that lies wholly
        // inside the event bounds and counts as a click target becomes the event's root view.
        TraverserFactory.getInstance().<View>createReverseDepthFirst().traverse(targetView, new Traverser.SimpleTraverser() {
            @Override
            public Traverser.TraversalResult visitView(View view, int depth) {
                Rect viewRect = ViewUtils.getViewBounds(view);
                if (bounds.contains(viewRect) && ViewUtils.isClickTarget(view)) {
                    event.setRootView(view);
                    return Traverser.TraversalResult.Stop;
                }
                return Traverser.TraversalResult.Continue;
            }
        });
    }

    public final boolean containsPoint(Rect rect, PointerPosition point) {
        // The casts truncate toward zero, so (10.9, 5.2) is tested as (10, 5). A null point never
        // matches.
        return point != null && rect.contains((int) point.getX(), (int) point.getY());
    }

    public final ActivityViewSource findActiveElement() {

        Collection<ActivityViewSource> elementGroup = this.elements.getElements();
        if (!CollectionUtils.isEmpty(elementGroup)) {
            // Takes the first element in the collection's iteration order, or null when the
            // collection is empty.
            return elementGroup.iterator().next();
        }
        return null;
    }

    public final void adjustForRenderView(EventInfo event) {
        View renderSurface = renderer.getRenderSurface();
        // Without a render surface, the coordinates are left as they are and processing continues.
        if (renderSurface == null) {
            LOGGER.log('e', "flutterRenderView is NULL coordinates not adjusted!");
            return;
        }

        Rect bounds = ViewUtils.getVisibleBounds(renderSurface);
        adjustCoordinates(bounds, event);
    }

    /**
     * UI action that records the plugin tree of one view and passes the outcome to fetchPluginData
     * through renderResult. The view is held weakly, so it may be gone by the time execute runs.
     */
    public class PluginDataRequest implements UiExecutor.UiAction {

        public final WeakReference<View> viewRef;
        public final EventInfo event;
        /**
         * Written from the render callback and read by fetchPluginData; null until a render
         * succeeds.
         */
        public volatile PluginViewRenderer.RenderResult renderResult;

        public PluginDataRequest(EventInfo event, View view) {
            this.event = event;
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void execute(UiExecutor.UiActionCallback callback) {
            final View view = viewRef.get();

            // On success the result is stored. On failure the event is sealed and the error text
            // is recorded; with no error object, that text reads null followed by blanks.
            getRenderer(PluginViewProcessor.this).recordPluginTree(view, errorReporter, (result, success, error) -> {
                if (success) {
                    this.renderResult = result;
                } else {
                    event.seal();
                    event.putCustomData("F-Plugin_F-PluginProcessor_1", "error: " + error + " " + (error != null ? error.getMessage() : " "));
                }

                // The callback is invoked after both success and failure.
                if (callback != null) {
                    callback.onComplete();
                }
            });
        }

        @Override
        public void onTimeout() {
            // A timeout only records a marker and leaves renderResult untouched, so
            // fetchPluginData reads whatever the callback has set by then.
            event.putCustomData("F-Plugin_F-PluginProcessor_2", "timeout!!: ");
        }
    }

    /**
     * Static accessor for the renderer, used from PluginDataRequest's callback.
     */
    public static PluginViewRenderer getRenderer(PluginViewProcessor processor) {
        return processor.renderer;
    }

    public final void fetchPluginData(EventInfo event, ActivityViewSource viewSource, View view, PluginTracker data) {

        PluginDataRequest request = new PluginDataRequest(event, view);

        try {
            // Blocks for up to 1000 ms. A timeout is recorded on the event, and the code still
            // goes on to read renderResult.
            this.timeoutScheduler.runOnUiThreadAndWait(request, 1000L);
        } catch (HandlerTimeoutException e) {
            event.putCustomData("F-Plugin_F-PluginProcessor_3", "error: " + e.getMessage());
        }

        PluginViewRenderer.RenderResult result = request.renderResult;

        // A null result leaves the tracker unchanged and records an error marker instead.
        if (result != null) {
            data.applyRenderResult(viewSource, result, this.renderer);
        } else {
            LOGGER.log('e', "Error F-PluginData returned as NULL");
            event.putCustomData("F-Plugin_F-PluginProcessor_4", "Error F-PluginData returned as NULL");
        }
    }

    public final View findPluginViewAt(EventInfo event) {

        View view = ViewUtils.getContentRoot(event.getTargetView());
        // Searches from the content root of the target view, with limit 5, for the first
        // descendant the renderer reports as a plugin view. Null entries are skipped.
        return ViewUtils.findDescendant(view, 5, (v) -> {
            if (v == null) return false;
            return this.renderer.isPluginView(v);
        });
    }
}
