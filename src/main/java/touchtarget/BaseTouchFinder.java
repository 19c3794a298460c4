package touchtarget;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Pair;
import android.view.View;

import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;

import app.events.EventInfo;
import app.telemetry2.CollectionUtils;

import view.helpers.Traverser;

/**
 * An abstract specification of a view traverser
 * for finding a user interacted target view.
 * Hit views found during the traversal are pushed to a stack.
 */
public abstract class BaseTouchFinder extends Traverser.SimpleTraverser {

    /**
     * A shared result whose view and data are both null. Callers check first.
     */
    public static final Pair<View, Map<String, Object>> EMPTY_RESULT = new Pair<>(null, null);

    // Traversal helper fields
    public Deque<View> viewStack = new LinkedList<>();
    /**
     * Keyed by view. Pushing the same view twice leaves two stack entries but keeps only its
     * latest names.
     */
    public Map<View, String> eventNames = new HashMap<>();
    public Map<View, String> viewSetNames = new HashMap<>();

    /**
     * Returns the pushed view with the highest value in the event's index map,
     * or the latest pushed view when there is only one or the map is empty.
     *
     * @return Pair<View, Map < String, Object>> denoting view and custom data respectively.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public Pair<View, Map<String, Object>> findTopMostResult(final EventInfo eventInfo) {
        if (viewStack.isEmpty()) {
            return EMPTY_RESULT;
        }

        Map<Integer, Integer> viewIndexMap = eventInfo.getIndexMap();
        // A single pushed view, or no index map, falls back to the most recently pushed view.
        if (viewStack.size() == 1 || CollectionUtils.isEmpty(viewIndexMap)) {
            return getLatestResult();
        }

        // Keys are identity hash codes, and unmapped views count as 0. Stream.max keeps the first
        // of equal maxima, and the stack streams newest first, so ties go to the latest push.
        View topMostView = viewStack.stream()
                .filter(Objects::nonNull)
                .max(Comparator.comparingInt((View view) ->
                        (Integer) ObjectUtils.firstNonNull(viewIndexMap.get(System.identityHashCode(view)), 0))).orElse(null);

        return consumeResult(topMostView);
    }

    public final Pair<View, Map<String, Object>> buildResult(String eventName, String viewSetName, View targetView) {
        Map<String, Object> data = new HashMap<>();
        data.put("event", eventName);
        data.put("viewSet", viewSetName);
        data.put("viewClass", targetView.getClass().getSimpleName());
        return new Pair<>(targetView, data);
    }

    /**
     * Pushes an intermediate hit view onto the traversal stack.
     *
     * @param eventName   the kind of traversal that found the view.
     * @param viewSetName the condition under which the view was set.
     * @param view        the hit view to save.
     */
    public void pushView(String eventName, String viewSetName, View view) {
        // push adds at the head, so peek returns the most recently pushed view.
        viewStack.push(view);
        eventNames.put(view, eventName);
        viewSetNames.put(view, viewSetName);
    }

    public final void clearState() {
        viewStack.clear();
        eventNames.clear();
        viewSetNames.clear();
    }

    public Pair<View, Map<String, Object>> getLatestResult() {
        return consumeResult(viewStack.peek());
    }

    public final Pair<View, Map<String, Object>> consumeResult(View view) {
        try {
            if (view != null) {
                return buildResult(eventNames.get(view), viewSetNames.get(view), view);
            }
            return EMPTY_RESULT;
        } finally {
            // State is cleared on every path, null included, so a result can be taken only once
            // per traversal.
            clearState();
        }
    }
}
