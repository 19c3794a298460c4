/*
 * Walks a view hierarchy depth first and decides, for each view shown on screen, whether it must
 * be masked in a captured snapshot. Each detect method pairs the shared traverser with a fresh
 * ViewTraversalVisitor in canvas or view masking mode, and only detectCachedViews gives it a
 * per-snapshot cache of views masked in earlier passes. After the traversal the method copies the
 * visitor's state into a DetectionResult, resets the visitor and stores the traverser's visited
 * hashes on the EventInfo. The visitor resolves a VisibilityFlags rule for each view, lets
 * children inherit a parent's recorded rule, and may disable drawing caches, recording the
 * previous states so they can be restored. With over-masking reduction on, large opaque views that
 * cover masked views cancel their masking and are reported.
 */
package app.snapshot;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import agent.core.CurrentApplication;
import agent.core.KeyValueSink;
import agent.core.VisibilityFlags;
import app.events.EventInfo;
import app.monitor.ElementGroup;
import app.monitor.ViewAttributes;
import app.monitor.ViewTracker;
import app.telemetry2.CollectionUtils;
import app.telemetry2.JsonUtils;
import device.DeviceInfoCollector;
import logging.Logger;
import logging.LoggerFactory;
import view.helpers.Traverser;
import view.helpers.TraverserFactory;
import view.helpers.ViewUtils;
import widget.SensitiveViewWrapper;

/**
 * Traverses UI hierarchy and marks views as sensitive for event capture.
 */
public class SensitiveViewDetector {

    public static final Logger logger = LoggerFactory.getLogger(SensitiveViewDetector.class);
    /**
     * Static, so every instance shares it. It stays -1 until a constructor gets display metrics,
     * and shouldCheckOverlap treats -1 as unknown. For example, a 1080 x 2340 display gives
     * 2527200.
     */
    public static int screenArea = -1;
    public final KeyValueSink reporter;
    public final TraverserFactory.DepthFirstTraverser<View> traverser;
    public final ViewTracker classifier;
    /**
     * Keyed by snapshot id, then by view hashCode. Each value pairs a weak reference to a masked
     * view with the rule it was masked under. Only detectCachedViews hands a map from here to a
     * visitor.
     */
    public final Map<Integer, Map<Integer, Pair<WeakReference<View>, VisibilityFlags>>> cachedViews;
    public Map<Rect, Integer> overlapRects;

    public SensitiveViewDetector(TraverserFactory.DepthFirstTraverser<View> traverser,
                                 ViewTracker classifier,
                                 Map<Integer, Map<Integer, Pair<WeakReference<View>, VisibilityFlags>>> cachedViews,
                                 KeyValueSink reporter) {
        this.traverser = traverser;
        this.classifier = classifier;
        this.cachedViews = cachedViews;
        this.reporter = reporter;
        overlapRects = new HashMap<>();

        // Metrics may be null. The static area then keeps its earlier value, which is -1 if no
        // earlier instance set it.
        DisplayMetrics screenMetrics = DeviceInfoCollector.getDisplayMetrics(CurrentApplication.getCurrentApplication());
        if (screenMetrics != null) {
            screenArea = screenMetrics.widthPixels * screenMetrics.heightPixels;
        }
    }

    public static Logger getLogger() {
        return logger;
    }

    public static int getScreenArea() {
        return screenArea;
    }

    /**
     * Canvas-masking pass with no cache. Unmasked views are collected as canvas views and their
     * children are still visited. Sensitive leaf views have their drawing cache disabled when
     * useDrawingCache is set. The returned result holds the earlier cache states that
     * restoreDrawingCache puts back.
     */
    public DetectionResult detectCanvasMasking(EventInfo snapshot, View rootView, ElementGroup rules,
                                               boolean isRedesign, boolean useDrawingCache) {
        ViewTraversalVisitor callback = new ViewTraversalVisitor(classifier, rules, null, reporter,
                isRedesign, useDrawingCache, Traverser.MaskingType.CanvasMaskingTraversal);
        this.traverser.traverse(rootView, callback);

        DetectionResult detectionResult = callback.buildResult();
        callback.reset();
        // Read after traverse has finished with this root.
        snapshot.setIndexMap(traverser.getVisitedHashes());
        return detectionResult;
    }

    /**
     * Same as detectViewMaskingFull but with useDrawingCache forced to false, so no drawing-cache
     * state is changed or recorded.
     */
    public DetectionResult detectViewMaskingNoOverlap(EventInfo snapshot, ElementGroup rules, View rootView, boolean isRedesign) {
        ViewTraversalVisitor callback = new ViewTraversalVisitor(classifier, rules, null, reporter,
                isRedesign, false, Traverser.MaskingType.ViewMaskingTraversal);
        this.traverser.traverse(rootView, callback);

        DetectionResult detectionResult = callback.buildResult();
        callback.reset();
        snapshot.setIndexMap(traverser.getVisitedHashes());
        return detectionResult;
    }

    /**
     * Restores drawing caches before returning. Because this cached pass runs with useDrawingCache
     * false, disableDrawingCache records no states, so the restore has nothing to change.
     */
    public Collection<CapturedView> collectSensitiveViews(EventInfo snapshot, ElementGroup rules, View rootView,
                                                          boolean isRedesign, int snapshotId) {
        DetectionResult result = detectCachedViews(snapshot, rules, rootView, isRedesign, snapshotId);
        Set<CapturedView> sensitiveViews = result.getSensitiveViews();
        result.restoreDrawingCache();
        return sensitiveViews;
    }

    /**
     * View-masking pass without a cache. In this mode applyRule disables a drawing cache only for
     * views whose rule has a group and whose text is non-empty, and only when useDrawingCache is
     * true.
     */
    public DetectionResult detectViewMaskingFull(EventInfo snapshot, View rootView, ElementGroup rules,
                                                 boolean isRedesign, boolean useDrawingCache) {
        ViewTraversalVisitor callback = new ViewTraversalVisitor(classifier, rules, null, reporter, isRedesign, useDrawingCache,
                Traverser.MaskingType.ViewMaskingTraversal);
        this.traverser.traverse(rootView, callback);

        DetectionResult detectionResult = callback.buildResult();
        callback.reset();
        snapshot.setIndexMap(traverser.getVisitedHashes());
        return detectionResult;
    }

    /**
     * Creates the map for a snapshot id on first use and hands that same map object to the
     * visitor. Views masked now are added to it, views found non-sensitive or covered by an
     * overlap are removed from it, and it is read back at the start of the next call with the same
     * snapshotId.
     */
    public DetectionResult detectCachedViews(EventInfo snapshot, ElementGroup rules, View rootView,
                                             boolean isRedesign, int snapshotId) {
        if (!this.cachedViews.containsKey(snapshotId)) {
            this.cachedViews.put(snapshotId, new HashMap<Integer, Pair<WeakReference<View>, VisibilityFlags>>());
        }

        ViewTraversalVisitor callback = new ViewTraversalVisitor(classifier, rules, this.cachedViews.get(snapshotId), reporter,
                isRedesign, false, Traverser.MaskingType.ViewMaskingTraversal);
        this.traverser.traverse(rootView, callback);

        DetectionResult detectionResult = callback.buildResult();
        callback.reset();
        snapshot.setIndexMap(traverser.getVisitedHashes());
        return detectionResult;
    }

    /**
     * The constructor copies each collection, or uses a shared immutable empty one when the source
     * is empty, so later changes to the visitor's sets do not reach a built result.
     */
    public static class DetectionResult {
        public final Set<CapturedView> maskedViews;
        public final Set<CapturedView> canvasMaskedViews;
        public final Set<CapturedView> sensitiveViews;
        public final Map<View, Boolean> drawingCacheStates;
        public final Set<Rect> overlapRects;
        /**
         * Class of the view whose drawing-cache change threw, or null. When disableDrawingCache
         * fails, the visitor returns Stop at that view.
         */
        public final Class<?> lastFailedClass;

        public DetectionResult(Collection<CapturedView> maskedViews, Collection<CapturedView> canvasMaskedViews,
                               Collection<CapturedView> sensitiveViews, Map<View, Boolean> drawingCacheStates,
                               Collection<Rect> overlapRects,
                               Class<?> lastFailedClass) {
            this.maskedViews = maskedViews.isEmpty() ? Collections.<CapturedView>emptySet() : new HashSet<>(maskedViews);
            this.canvasMaskedViews = canvasMaskedViews.isEmpty() ? Collections.<CapturedView>emptySet() : new HashSet<>(canvasMaskedViews);
            this.sensitiveViews = sensitiveViews.isEmpty() ? Collections.<CapturedView>emptySet() : new HashSet<>(sensitiveViews);
            this.drawingCacheStates = drawingCacheStates.isEmpty() ? Collections.<View, Boolean>emptyMap() : new HashMap<>(drawingCacheStates);
            this.overlapRects = overlapRects.isEmpty() ? Collections.<Rect>emptySet() : new HashSet<>(overlapRects);
            this.lastFailedClass = lastFailedClass;
        }

        /**
         * Puts each recorded view's flag back to the value it had before it was disabled.
         * Boolean.TRUE.equals maps a missing value to false.
         */
        public void restoreDrawingCache() {
            for (View v : drawingCacheStates.keySet()) {
                Boolean cacheState = drawingCacheStates.get(v);
                v.setDrawingCacheEnabled(Boolean.TRUE.equals(cacheState));
            }
        }

        public Class<?> getLastFailedClass() {
            return lastFailedClass;
        }

        public Set<CapturedView> getMaskedViews() {
            return maskedViews;
        }

        public Set<Rect> getOverlapRects() {
            return overlapRects;
        }

        public Set<CapturedView> getSensitiveViews() {
            return sensitiveViews;
        }

        public Set<CapturedView> getCanvasMaskedViews() {
            return canvasMaskedViews;
        }
    }

    /**
     * Receives the traverser's callbacks. beforeChildren and afterChildren bracket each parent,
     * and visit returns Continue, IgnoreChildren or Stop for each view. State builds up over one
     * pass. After reset viewRules is null, so an instance must not traverse again.
     */
    public static class ViewTraversalVisitor extends Traverser.ViewNodeAdapter {
        /**
         * Non-sensitive rule used when neither a view nor its direct parent has a recorded rule.
         */
        public static final VisibilityFlags DEFAULT_RULE =
                VisibilityFlags.newBuilder().setSensitive(false).build();

        public final Set<CapturedView> sensitiveViews;
        public final Set<CapturedView> maskedViews;
        public final Set<CapturedView> canvasViews;
        public final Map<View, Boolean> drawingCacheStates;
        public final Deque<View> cachingParents;
        /**
         * Null unless a cache map was passed in. Every cache step below is skipped when it is
         * null.
         */
        public final Map<Integer, Pair<WeakReference<View>, VisibilityFlags>> cachedViews;
        public final ViewAttributes attributes;
        /**
         * Taken from isResolveOverMasking. It controls computing visible bounds and all overlap
         * handling.
         */
        public final boolean collectText;
        /**
         * Minimum fraction of the screen an overlapping view or image must cover. For example, 0.5
         * requires half the screen.
         */
        public final double minCoverage;
        public final ElementGroup nodeInfo;
        public final ViewTracker dataSource;
        public final KeyValueSink reporter;
        public final boolean isRedesign;
        public final boolean useDrawingCache;
        public final Traverser.MaskingType traversalMode;
        public final Traverser.TraversalConfig traversalConfig;
        public final Set<Rect> overlapRects;
        /**
         * Holds the rule of each view passed to applyRule or handleCanvasMask. Child views look it
         * up to inherit that rule.
         */
        public Map<View, VisibilityFlags> viewRules;
        public Class<?> lastFailedClass;

        public ViewTraversalVisitor(ViewTracker dataSource,
                                    ElementGroup elementFlags,
                                    Map<Integer, Pair<WeakReference<View>, VisibilityFlags>> cachedViews,
                                    KeyValueSink reporter,
                                    boolean isRedesign,
                                    boolean useDrawingCache,
                                    Traverser.MaskingType traversalMode) {
            this.reporter = reporter;
            this.viewRules = new HashMap<>();
            this.nodeInfo = elementFlags;
            this.dataSource = dataSource;
            this.sensitiveViews = Collections.synchronizedSet(new HashSet<CapturedView>());
            this.maskedViews = Collections.synchronizedSet(new HashSet<CapturedView>());
            this.canvasViews = Collections.synchronizedSet(new HashSet<CapturedView>());
            this.drawingCacheStates = new HashMap<>();
            this.cachingParents = new ArrayDeque<>();
            this.cachedViews = cachedViews;
            this.attributes = new ViewAttributes();
            this.collectText = elementFlags.isResolveOverMasking();
            this.minCoverage = elementFlags.getReduceOverMaskingRatio();
            this.isRedesign = isRedesign;
            this.useDrawingCache = useDrawingCache;
            this.traversalMode = traversalMode;
            this.lastFailedClass = null;
            this.overlapRects = new HashSet<>();

            Traverser.TraversalConfig.Builder configBuilder = new Traverser.TraversalConfig.Builder();
            // A label or value rule in the group sets collectIds and clears collectClassNames on
            // the traversal config.
            if (elementFlags.getHasLabel() || elementFlags.getHasValue()) {
                configBuilder.collectIds = true;
                configBuilder.collectClassNames = false;
            }

            // Must run after cachedViews and dataSource are assigned, since it reads both. Cached
            // views that are still alive and visible start out as sensitive before the traversal
            // reaches them.
            Collection<CapturedView> initialViews = collectInitialViews(isRedesign);
            if (!initialViews.isEmpty()) {
                this.sensitiveViews.addAll(initialViews);
            }
            this.traversalConfig = configBuilder.build();
        }

        /**
         * Leaves the result sets and drawingCacheStates alone; buildResult has already copied
         * them.
         */
        public void reset() {
            viewRules.clear();
            viewRules = null;
            cachingParents.clear();
        }

        /**
         * Returns true when drawing caches are not in use or when the change succeeded. Returns
         * false after recording the failing view's class, and callers then return Stop. Before
         * disabling the view itself, it disables every enabled caching ancestor still on
         * cachingParents. Each view's earlier state goes into drawingCacheStates for
         * restoreDrawingCache.
         */
        public final boolean disableDrawingCache(View view) {
            if (!this.useDrawingCache) {
                return true;
            }
            View currentView = view;
            try {
                if (CollectionUtils.isEmpty(cachingParents)) {
                    drawingCacheStates.put(currentView, currentView.isDrawingCacheEnabled());
                    currentView.setDrawingCacheEnabled(false);
                    return true;
                } else {
                    // Caching parents are disabled first and remembered as enabled
                    final Iterator<View> parentIterator = cachingParents.iterator();
                    while (parentIterator.hasNext()) {
                        currentView = parentIterator.next();
                        currentView.setDrawingCacheEnabled(false);
                        // TRUE is recorded without reading the flag because beforeChildren pushes
                        // only parents whose drawing cache was enabled.
                        this.drawingCacheStates.put(currentView, Boolean.TRUE);
                        // Each parent is removed once it is disabled, so it is disabled and
                        // recorded only once. afterChildren then finds no matching top and
                        // pops nothing for it.
                        parentIterator.remove();
                    }
                    drawingCacheStates.put(view, view.isDrawingCacheEnabled());
                    currentView = view;
                    view.setDrawingCacheEnabled(false);
                    return true;
                }
            } catch (Exception ex) {
                // currentView is whichever view was being changed when the exception was thrown: a
                // parent from the loop or the view itself.
                this.lastFailedClass = currentView.getClass();
            }
            return false;
        }

        /**
         * Adds hint, input type and, except for EditText, the displayed text to the attributes
         * visit has already filled, then resolves the rule. EditText content is never put into the
         * attributes.
         */
        public final VisibilityFlags classifyTextView(View view) {
            TextView textView = (TextView) view;
            attributes.setHint(ViewUtils.nonEmptyString(textView.getHint()));
            if (!(view instanceof EditText)) {
                attributes.setText(ViewUtils.nonEmptyString(textView.getText()));
            }
            attributes.setInputType(ViewUtils.getInputTypeName(textView.getInputType()));
            return nodeInfo.resolveFor(attributes, view.getClass());
        }

        /**
         * This can only turn a rule into sensitive. It never applies to a rule already sensitive
         * or unmasked, and only when isMaskViewPagerOnAnimation is set.
         */
        public VisibilityFlags classifyViewPager(View view) {
            VisibilityFlags viewRule = nodeInfo.resolveFor(attributes, view.getClass());
            // Mask a ViewPager whose custom transformer is in a transition state
            if (!viewRule.isSensitive() && !viewRule.isUnmask() && nodeInfo.isMaskViewPagerOnAnimation()) {
                if (!ViewUtils.hasDefaultTransformer(view)) {
                    reporter.put("ViewPager", "Masking ViewPager, due to custom transformer in transition state");
                    viewRule = VisibilityFlags.newBuilder().setSensitive(true).build();
                }
            }
            return viewRule;
        }

        /**
         * DetectionResult copies every collection, so calling reset afterwards leaves this result
         * intact.
         */
        public DetectionResult buildResult() {
            return new DetectionResult(maskedViews, canvasViews, sensitiveViews, drawingCacheStates, overlapRects, lastFailedClass);
        }

        /**
         * Accepts an ImageView whose drawable has alpha 255 and either reports -1 for both
         * intrinsic dimensions or covers at least minCoverage of the screen. For example, on a
         * 1080 x 2340 screen with minCoverage 0.5, a 1080 x 1200 drawable gives 1296000 / 2527200
         * ≈ 0.51 and passes.
         */
        public final boolean isValidImageView(View view) {
            if (view instanceof ImageView) {
                final Drawable drawable = ((ImageView) view).getDrawable();
                if (isOpaqueDrawable(drawable)) {
                    boolean validRatio = true;
                    Rect drawableRect = drawable.getBounds();
                    int drawableWidth = drawable.getIntrinsicWidth();
                    int drawableHeight = drawable.getIntrinsicHeight();
                    // The size check is skipped only when both dimensions are -1. A drawable of -1
                    // by 500 gives a negative product and fails.
                    if (!(drawableWidth == -1 && drawableHeight == -1)) {
                        validRatio = isLargeEnough(drawableWidth, drawableHeight);
                    }
                    if (!validRatio) {
                        getLogger().log('d', "Current ImageView: %s contains resource smaller than valid ratio ", ViewUtils.getPlaceholder(view));
                    }
                    return validRatio;
                }
            }
            return false;
        }

        /**
         * An empty sensitiveViews leaves nothing for collectMaskedRects to remove.
         */
        public final boolean shouldCheckOverlap() {
            return this.collectText && SensitiveViewDetector.getScreenArea() != -1 && !sensitiveViews.isEmpty();
        }

        public final boolean isOpaqueView(View view) {
            // Fully visible, with an opaque background or a large enough opaque image
            return view.getAlpha() == 1.0f && (hasOpaqueBackground(view) || isValidImageView(view));
        }

        public final boolean hasOpaqueBackground(View currentView) {
            boolean isValid = isOpaqueDrawable(currentView.getBackground());
            if (!isValid) {
                getLogger().log('d', "current view view=%s background is transparent or not set!", ViewUtils.getPlaceholder(currentView));
            }
            return isValid;
        }

        /**
         * Only parents with an enabled drawing cache are pushed, so the deque holds the enabled
         * caching ancestors of the current view, innermost on top.
         */
        @Override
        public void beforeChildren(View parentView) {
            if (this.useDrawingCache) {
                if (parentView.isDrawingCacheEnabled()) {
                    getLogger().log('d', "onParentStart onCachingContainer: %s", ViewUtils.getResourceEntryName(parentView));
                    this.cachingParents.push(parentView);
                }
            }
        }

        /**
         * A parent is popped only when it is the top entry. Otherwise only the log message is
         * written.
         */
        @Override
        public void afterChildren(View parentView) {
            if (this.useDrawingCache) {
                if (!this.cachingParents.isEmpty()) {
                    String message = "onParentTraversed: " + ViewUtils.getResourceEntryName(parentView) + "that was set to caching finished traversing on its children";
                    View peek = this.cachingParents.peek();
                    if (peek == parentView) {
                        View pop = this.cachingParents.pop();
                        message = message + " ViewParent Matched to pop, on its caching: " + pop.isDrawingCacheEnabled();
                    }
                    getLogger().log('d', message);
                }
            }
        }

        @Override
        public SelectorBuilderSettings getOptions() {
            return null;
        }

        @Override
        public Traverser.TraversalConfig getConfig() {
            return this.traversalConfig;
        }

        /**
         * Cache entries whose weak reference was cleared are removed. Live views that are not
         * visible to the user stay cached but are not added. Each visible view becomes a
         * CapturedView with the rule it was cached under.
         */
        public final Collection<CapturedView> collectInitialViews(boolean isRedesign) {
            if (this.cachedViews == null) {
                return Collections.emptySet();
            }
            Iterator<Map.Entry<Integer, Pair<WeakReference<View>, VisibilityFlags>>> iterator = this.cachedViews.entrySet().iterator();
            HashSet<CapturedView> result = new HashSet<>();
            while (iterator.hasNext()) {
                Map.Entry<Integer, Pair<WeakReference<View>, VisibilityFlags>> next = iterator.next();
                View view = next.getValue().first.get();
                if (view != null) {
                    if (ViewUtils.isVisibleToUser(view)) {
                        result.add(CapturedView.create(view, next.getValue().second, isRedesign, this.dataSource.isIncludeVisibleBounds()));
                    }
                } else {
                    iterator.remove();
                }
            }
            return result;
        }

        /**
         * For each view, in order: skip hidden views and wrapper children, report large opaque
         * overlaps, resolve a rule from the view's attributes, record opaque pass-through views as
         * overlap rectangles, then mask, inherit or clear. Returns IgnoreChildren for hidden and
         * wrapper views, for unmasked views outside canvas mode and for masked views whose rule
         * has no group; Stop when a drawing-cache change fails; and Continue otherwise.
         */
        @Override
        public Traverser.TraversalResult visit(String idSelector, String classNameSelector,
                                                   View view, int depth) {
            getLogger().log('d', "view=%s", ViewUtils.getPlaceholder(view));
            if (!ViewUtils.isShownOnScreen(view)) {
                return Traverser.TraversalResult.IgnoreChildren;
            }
            if (view instanceof SensitiveViewWrapper) {
                // The wrapper's subtree is skipped without being classified; only its first child
                // is described in the report.
                View child = ((SensitiveViewWrapper) view).getChildAt(0);
                reporter.put("SensitiveViewWrapper", "Ignored child in SensitiveViewDetector : " + ViewUtils.describeView(child));
                return Traverser.TraversalResult.IgnoreChildren;
            }
            Rect bounds = null;
            // bounds stays null when collectText is off. Every later use of bounds depends on
            // collectText being true.
            if (collectText) {
                bounds = ViewUtils.getVisibleBounds(view);
            }
            // Runs before this view's own rule is resolved, so the view is tested only against
            // views masked earlier in the pass or taken from the cache.
            if (shouldCheckOverlap()) {
                reportOverlap(view, bounds);
            }
            if (nodeInfo != null) {
                VisibilityFlags viewRule;
                // The attributes are cleared once the rule has been resolved
                try {
                    Object tag = view.getTag();
                    attributes.setHashCode(view.hashCode());
                    attributes.setContentDescription(view.getContentDescription());
                    attributes.setStableId(ViewUtils.getStableId(view));
                    attributes.setViewType(idSelector);
                    attributes.setClassName(view.getClass().getSimpleName());
                    attributes.setTag(tag);
                    if (view.getBackground() instanceof BitmapDrawable) {
                        attributes.setFlag("hasBackgroundBitmapDrawable");
                    }
                    // getTooltipText exists only from API 26, hence the version check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        attributes.setTooltip(ViewUtils.nonEmptyString(view.getTooltipText()));
                    }
                    viewRule = ViewUtils.isViewPager(view) ? classifyViewPager(view) : null;
                    // A TextView's own rule overrides the ViewPager rule
                    if (view instanceof TextView) {
                        viewRule = classifyTextView(view);
                    }
                    if (viewRule == null) {
                        viewRule = nodeInfo.resolveFor(attributes, view.getClass());
                    }
                } finally {
                    attributes.clear();
                }
                // bounds is non-null here because isOverlapCandidate requires collectText. The
                // rectangle is recorded whatever rule is applied afterwards.
                if (isOverlapCandidate(viewRule)) {
                    if (isOpaqueView(view)) {
                        this.overlapRects.add(bounds);
                        logger.log('d', "overlapped_intersection View:%s, level: %s", view, depth);
                    } else {
                        logger.log('e', "View has been flagged as overlapping but View is transparent %s", view);
                    }
                }
                // An unmask rule ends classification. In canvas mode the view is recorded and its
                // children are visited; otherwise its subtree is skipped.
                if (viewRule.isUnmask()) {
                    return handleCanvasMask(viewRule, view);
                }
                // Inherit parent_view sensitive view_handler by default,
                // unless overridden by a custom view_handler
                if (!viewRule.isSensitive()) {
                    // Only the direct parent is consulted. Deeper descendants still inherit
                    // because each masked child stores its own rule through applyRule. viewRules
                    // is filled only by applyRule and handleCanvasMask, so an inherited rule is a
                    // sensitive one or an unmask one.
                    View parentView = ViewUtils.getParentView(view);
                    viewRule = parentView != null ? viewRules.get(parentView) : null;
                    if (viewRule == null) {
                        viewRule = DEFAULT_RULE;
                    }
                } else if (viewRule.isSensitiveByDefault()) {
                    View parentView = ViewUtils.getParentView(view);
                    VisibilityFlags parentRule = parentView != null ? viewRules.get(parentView) : null;
                    if (parentRule != null) {
                        viewRule = parentRule;
                    }
                }
                if (viewRule.isSensitive()) {
                    return applyRule(viewRule, view);
                } else if (this.cachedViews != null) {
                    // This view is not being masked, but it may have been
                    // detected as sensitive in a previous snapshot. If so,
                    // make sure it's not deemed sensitive in this one. (It is,
                    // for example, possible that the view has gone off screen.)
                    if (this.cachedViews.remove(view.hashCode()) != null) {
                        // Captured views are matched by view hash, the same key the cache uses.
                        sensitiveViews.removeIf(captured -> captured.getViewHash() == view.hashCode());
                    }
                }
            }

            // Note: bounds may be null.
            return Traverser.TraversalResult.Continue;
        }

        /**
         * With a group, the view is masked only if it shows non-empty text and shouldMaskView
         * agrees; it then goes into both sensitiveViews and maskedViews, and its children are
         * still visited. Without a group the whole view is masked and its subtree is skipped; in
         * canvas mode a non-group leaf first has its drawing cache disabled.
         */
        public Traverser.TraversalResult applyRule(VisibilityFlags rule, View view) {
            final boolean hasGroup = rule.hasGroup();
            // Stored before any check, so children inherit the rule even when this view is not
            // masked for lack of text.
            viewRules.put(view, rule); // Remember each view's rule so its children can inherit it
            if (hasGroup) {
                if (!TextUtils.isEmpty(ViewUtils.getTextOf(view)) && CapturedView.shouldMaskView(rule, view)) {
                    if (!disableDrawingCache(view)) {
                        return Traverser.TraversalResult.Stop;
                    }
                    addMaskedView(view, rule);
                    maskedViews.add(CapturedView.create(view, rule, isRedesign, this.dataSource.isIncludeVisibleBounds()));
                }
                return Traverser.TraversalResult.Continue;
            } else {
                if (traversalMode == Traverser.MaskingType.CanvasMaskingTraversal) {
                    if (!(view instanceof ViewGroup)) {
                        if (!disableDrawingCache(view)) {
                            return Traverser.TraversalResult.Stop;
                        }
                    }
                }
                addMaskedView(view, rule);
                return Traverser.TraversalResult.IgnoreChildren;
            }
        }

        /**
         * Adds the visible bounds of each live cached view lying wholly inside the overlapping
         * bounds, and evicts that entry so the next cached pass does not restore it. Entries with
         * a null or cleared reference are left in place.
         */
        public final void collectContainedRects(Rect overlappingVisibleBounds, Collection<Rect> maskedRects) {
            final boolean isEmpty = CollectionUtils.isEmpty(cachedViews);
            if (!isEmpty) {
                final Iterator<Map.Entry<Integer, Pair<WeakReference<View>, VisibilityFlags>>> iterator = cachedViews.entrySet().iterator();
                while (iterator.hasNext()) {
                    final Map.Entry<Integer, Pair<WeakReference<View>, VisibilityFlags>> entry = iterator.next();
                    final boolean checkHasValue = entry.getValue().first != null && entry.getValue().first.get() != null;
                    if (checkHasValue) {
                        Rect potentialMaskerView = ViewUtils.getVisibleBounds(entry.getValue().first.get());
                        if (overlappingVisibleBounds.contains(potentialMaskerView)) {
                            maskedRects.add(potentialMaskerView);
                            iterator.remove();
                        }
                    }
                }
            }
        }

        /**
         * When the current view is opaque and covers at least minCoverage of the screen, each
         * sensitive or cached view it fully contains is dropped from masking. The dropped
         * rectangles are reported as JSON, even when the list is empty.
         */
        public final void reportOverlap(View current, Rect bounds) {
            if (isLargeOverlap(current, bounds)) {
                ArrayList<Rect> maskedRects = new ArrayList<>();
                collectMaskedRects(bounds, maskedRects);
                // collectMaskedRects has already evicted its views from the cache, so this step
                // does not add them a second time.
                collectContainedRects(bounds, maskedRects);
                reporter.put("overlapped_sensitive_rects", JsonUtils.rectsToJson(maskedRects));
            }
        }

        /**
         * Keys the cache by hashCode, matching the lookups in visit and collectMaskedRects; a
         * later view with the same hash replaces the entry. The weak reference does not keep the
         * view reachable.
         */
        public final void addMaskedView(View view, VisibilityFlags rule) {
            sensitiveViews.add(CapturedView.create(view, rule, isRedesign, this.dataSource.isIncludeVisibleBounds()));
            if (this.cachedViews != null) {
                cachedViews.put(view.hashCode(), new Pair<WeakReference<View>, VisibilityFlags>(new WeakReference<>(view), rule));
            }
        }

        /**
         * Float division keeps the fraction. For example, 540 x 1170 on a 1080 x 2340 screen gives
         * 631800 / 2527200 = 0.25, which passes when minCoverage is 0.25 or less.
         */
        public final boolean isLargeEnough(int width, int height) {
            return ((width * height) / (float) SensitiveViewDetector.getScreenArea()) >= minCoverage;
        }

        /**
         * Only an alpha of exactly 255 counts as opaque. A null drawable, such as a missing
         * background, does not.
         */
        public final boolean isOpaqueDrawable(Drawable drawable) {
            if (drawable == null) {
                getLogger().log('d', "current Drawable is NULL ");
                return false;
            }
            return drawable.getAlpha() == 255;
        }

        public final boolean isOverlapCandidate(VisibilityFlags rule) {
            return this.collectText && rule.isPassThrough() && !sensitiveViews.isEmpty();
        }

        public Traverser.TraversalResult handleCanvasMask(VisibilityFlags rule, View view) {
            if (traversalMode == Traverser.MaskingType.CanvasMaskingTraversal) {
                canvasViews.add(CapturedView.create(view, rule, isRedesign, this.dataSource.isIncludeVisibleBounds()));
                // Recorded so that children visited in canvas mode can inherit the unmask rule.
                viewRules.put(view, rule);
                return Traverser.TraversalResult.Continue;
            }
            return Traverser.TraversalResult.IgnoreChildren;
        }

        /**
         * Removes from sensitiveViews, and from the cache, each captured view whose stored bounds
         * lie inside the overlapping view, and adds those bounds to maskedRects. Rect.contains
         * returns false when the overlapping rectangle itself is empty, so nothing is removed
         * then.
         */
        public final void collectMaskedRects(Rect overlappingVisibleBounds, Collection<Rect> maskedRects) {
            Iterator<CapturedView> iterator = sensitiveViews.iterator();
            while (iterator.hasNext()) {
                final CapturedView capturedView = iterator.next();
                final Rect potentialMaskedVisibleBounds = capturedView.getBounds();
                if (overlappingVisibleBounds.contains(potentialMaskedVisibleBounds)) {
                    maskedRects.add(potentialMaskedVisibleBounds);
                    if (this.cachedViews != null) {
                        cachedViews.remove(capturedView.getViewHash());
                    }
                    iterator.remove();
                }
            }
        }

        /**
         * Size is checked first, so small views skip the drawable checks.
         */
        public final boolean isLargeOverlap(View view, Rect bounds) {
            if (isLargeEnough(bounds.width(), bounds.height())) {
                return isOpaqueView(view);
            }
            return false;
        }
    }
}
