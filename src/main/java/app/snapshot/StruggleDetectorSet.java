/*
 * Builds the enabled struggle detectors from per-kind configs and groups them by the event kind
 * that triggers them. It also keeps a queue of recent event records for each trigger kind. The
 * constructor creates the queues before the detectors because the rage-click and tilt filters are
 * given the Touch and Tilt queues when they are built. recordEvent appends each event to its
 * kind's queue, and a screen-type event also empties the Touch queue through the fallback map.
 * Static helpers give the share of the screen covered by a rectangle.
 */
package app.snapshot;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.function.Supplier;

import app.events.DeadClickAction;
import app.events.DeadClickAction.DeadClickKind;
import app.events.EventTrigger.EventKind;
import app.events.EventInfo;
import app.events2.EventAction;
import logging.Logger;
import logging.LoggerFactory;
import app.snapshot.AbstractEventFilter.EventRecord;

public class StruggleDetectorSet {

    public static final Logger LOGGER = LoggerFactory.getLogger(StruggleDetector.class);

    /**
     * Activity, Fragment, StartScreenName and Dialog all map to Touch. recordEvent uses this map
     * to empty the Touch queue when one of these events arrives.
     */
    public static final Map<EventKind, EventKind> triggerFallbacks = createTriggerFallbacks();

    /**
     * Simple class names, exposed as a raw Collection through getMediaViewClasses.
     */
    public static final Collection<String> mediaViewClasses = new HashSet<String>(
            Arrays.asList("ImageView", "VideoView", "SurfaceView", "ImageSwitcher"));

    /**
     * Holds one queue per trigger kind that has at least one enabled config with a known trigger.
     * Kinds that share a trigger share the queue.
     */
    public final Map<EventKind, Deque<EventRecord>> eventsByTrigger = new HashMap<EventKind, Deque<EventRecord>>();

    /**
     * Each kind's detectors sit in a LinkedHashSet, so they keep the order of the DeadClickKind
     * values in which they were created.
     */
    public final Map<EventKind, Collection<Detector>> detectorsByTrigger;

    public final Supplier<DisplayMetrics> displayMetrics;

    public interface Detector {
        boolean accepts(EventInfo event);

        void execute(EventInfo event);
    }

    public StruggleDetectorSet(Map<DeadClickKind, RepeatedActionConfig> struggleTypeConfigs,
                      Supplier<DisplayMetrics> displayMetricsSupplier) {
        // Must run first, because the rage-click and tilt detectors built below read their queues
        // from eventsByTrigger.
        resetEventQueues(struggleTypeConfigs);
        this.displayMetrics = displayMetricsSupplier;

        detectorsByTrigger = new HashMap<EventKind, Collection<Detector>>();
        Map<DeadClickKind, EventKind> triggers = createTriggersByKind();

        for (DeadClickKind type : DeadClickKind.values()) {
            RepeatedActionConfig config = struggleTypeConfigs.get(type);
            if (config != null && config.enabled) {
                EventKind trigger = triggers.get(type);
                Collection<Detector> detectors = detectorsByTrigger.get(trigger);
                if (detectors == null) {
                    detectors = new LinkedHashSet<Detector>();
                    detectorsByTrigger.put(trigger, detectors);
                }
                // Only enabled kinds reach this call, so the config lookups inside the rage-click
                // and tilt builders find a value.
                Detector detector = createDetector(struggleTypeConfigs, type);
                detectors.add(detector);
            }
        }

    }

    public final Detector createDetector(Map<DeadClickKind, RepeatedActionConfig> configs, DeadClickKind type) {
        Detector h = null;

        // Kinds without a case are logged and yield null.
        switch (type) {
            case BLANK_PAGE:
                h = new BlankPageDeadClickHandler(this);
                break;
            case ZOOM:
                h = new ZoomGestureHandler(this);
                break;
            case DEAD_CLICK:
                h = new DeadClickDetector(this);
                break;
            case RAGE_CLICK:
                h = createRageClickDetector(configs);
                break;
            case TOO_MANY_TILTS:
                h = createTooManyTiltsDetector(configs);
                break;
            default:
                LOGGER.log('e', "StruggleType not cover %s", type.name());
        }

        return h;
    }

    public static float coverage(int screenWidth, int screenHeight,
                                  Rect bounds) {
        return coverageRatio(screenWidth, screenHeight, bounds);
    }

    /**
     * Share of the screen area covered by the given bounds.
     */
    public static float coverageRatio(int screenWidth, int screenHeight,
                                       Rect bounds) {
        // The area is computed in int and the division is done in float. Bounds of 540x960 on a
        // 1080x1920 screen give 518400 / 2073600 = 0.25. A zero screen dimension yields Infinity
        // or NaN rather than an exception.
        int width = bounds.width();
        return (float) (bounds.height() * width) / (screenWidth * screenHeight);
    }

    public final Detector createRageClickDetector(
            Map<DeadClickKind, RepeatedActionConfig> configs) {
        final RepeatedActionConfig config = configs
                .get(DeadClickKind.RAGE_CLICK);
        if (config == null) {
            throw new NullPointerException("RageClick config is null");
        }
        // Uses the Touch queue. That queue exists here because the constructor only reaches this
        // call when RAGE_CLICK is enabled.
        return new AbstractEventFilter(eventsByTrigger.get(EventKind.Touch),
                config.repeatedActionTrigger, config.triggerTimeframeMs) {

            private boolean isTapOrLongPress(EventAction type) {
                return EventAction.Tap == type
                        || EventAction.LongPress == type;
            }

            @Override
            public void execute(EventInfo curr) {
                curr.setStruggle(new DeadClickAction(DeadClickKind.RAGE_CLICK,
                        isAcceptLimitReached(), getAcceptCounter()));
            }

            @Override
            public void removeInvalidEvents() {
                // After the base pruning, drops records whose view is null or not VISIBLE, so
                // INVISIBLE and GONE views stop counting toward a rage click.
                super.removeInvalidEvents();
                Deque<EventRecord> events = this.getEvents();
                if (!events.isEmpty()) {
                    Iterator<EventRecord> itr = events.iterator();
                    while (itr.hasNext()) {
                        EventRecord eventRecord = itr.next();
                        if (eventRecord.getView() != null
                                && eventRecord.getView().getVisibility() == View.VISIBLE) {
                            continue;
                        }
                        StruggleDetectorSet.getLogger().log('d', "removeInvalidEvents - view not visible ");
                        itr.remove();
                    }
                }

            }

            @Override
            public boolean checkAcceptance() {
                Deque<EventRecord> events = this.getEvents();
                // The newest record's bounds are grown on every side by percent of their size, and
                // every queued record's bounds must fit inside them. With percent 20 and a 100x50
                // rectangle, insets of -20 and -10 widen it to 140x70.
                EventRecord last = events.getLast();
                Rect bounds = last.getBounds();
                // get me area around(inset) bounds
                double mul = config.percent * 0.01;
                bounds.inset(
                        ((int) (bounds.width() * mul)) * -1,
                        ((int) (bounds.height() * mul)) * -1);

                for (EventRecord event : events) {
                    if (!bounds.contains(event.getBounds())) {
                        return false;
                    }
                }

                return true;
            }

            public final boolean isNotWebView(View view) {
                return view != null && !(view instanceof WebView);
            }

            @Override
            public boolean accepts(EventInfo curr) {

                // Null root views, WebView root views and actions other than tap or long press
                // never reach the base filter.
                if (isNotWebView(curr.getRootView()) && isTapOrLongPress(curr.getActionType())) {
                    return super.accepts(curr);

                }
                return false;
            }

            @Override
            public String toString() {
                return "rageClick" + super.toString();
            }
        };
    }

    public final Detector createTooManyTiltsDetector(
            Map<DeadClickKind, RepeatedActionConfig> configs) {
        final RepeatedActionConfig config = configs
                .get(DeadClickKind.TOO_MANY_TILTS);
        if (config == null) {
            throw new NullPointerException(
                    "Too Many Tilt configuration is null");
        }
        // Uses the Tilt queue. checkAcceptance always returns true, so there is no spatial check,
        // and only what the base filter does with the trigger count and timeframe decides
        // acceptance.
        return new AbstractEventFilter(eventsByTrigger.get(EventKind.Tilt),
                config.repeatedActionTrigger, config.triggerTimeframeMs) {

            @Override
            public void execute(EventInfo curr) {
                StruggleDetectorSet.getLogger().log('d', "Tilt action %s",
                        DeadClickKind.TOO_MANY_TILTS);
                curr.setStruggle(new DeadClickAction(
                        DeadClickKind.TOO_MANY_TILTS, isAcceptLimitReached(),
                        getAcceptCounter()));
            }

            @Override
            public boolean checkAcceptance() {
                return true;
            }

            @Override
            public String toString() {
                return "tooManyTilts" + StruggleDetectorSet.class.getSimpleName();
            }

        };
    }

    public final void resetEventQueues(
            Map<DeadClickKind, RepeatedActionConfig> configs) {

        // Cleared first so that queues from an earlier configuration do not survive.
        this.eventsByTrigger.clear();

        Map<DeadClickKind, EventKind> triggers = createTriggersByKind();

        for (DeadClickKind type : DeadClickKind.values()) {
            RepeatedActionConfig config = configs.get(type);
            if (config != null && config.enabled) {
                final EventKind trigger = triggers.get(type);
                // A kind with no trigger (form validation errors) has no detector here either.
                if (trigger == null) {
                    LOGGER.log('e', "No trigger method for type %s", type);
                    continue;
                }
                // RAGE_CLICK, DEAD_CLICK and ZOOM all map to Touch, so the first of them creates
                // the queue and the rest reuse it.
                if (!eventsByTrigger.containsKey(trigger)) {
                    eventsByTrigger.put(trigger, new LinkedList<EventRecord>());
                }
            }
        }
    }

    public static Map<DeadClickKind, EventKind> createTriggersByKind() {
        // Builds a new map on each call. A kind missing from this map gets no queue.
        final Map<DeadClickKind, EventKind> triggerMethodByType = new HashMap<DeadClickKind, EventKind>();
        triggerMethodByType.put(DeadClickKind.RAGE_CLICK,
                EventKind.Touch);
        triggerMethodByType.put(DeadClickKind.DEAD_CLICK,
                EventKind.Touch);
        triggerMethodByType.put(DeadClickKind.ZOOM,
                EventKind.Touch);
        triggerMethodByType.put(DeadClickKind.TOO_MANY_TILTS,
                EventKind.Tilt);
        triggerMethodByType.put(DeadClickKind.BLANK_PAGE,
                EventKind.Activity);
        return triggerMethodByType;
    }

    public static Map<EventKind, EventKind> createTriggerFallbacks() {
        Map<EventKind, EventKind> map = new HashMap<EventKind, EventKind>();
        map.put(EventKind.Activity, EventKind.Touch);

        map.put(EventKind.Fragment, EventKind.Touch);
        map.put(EventKind.StartScreenName, EventKind.Touch);
        map.put(EventKind.Dialog, EventKind.Touch);

        return map;
    }


    public static Logger getLogger() {
        return LOGGER;
    }


    public static Collection getMediaViewClasses() {
        return mediaViewClasses;
    }

    public Collection<Detector> getDetectors(EventKind kind) {
        // Returns null, not an empty collection, for a kind with no enabled detector.
        return detectorsByTrigger.containsKey(kind) ? detectorsByTrigger.get(kind) : null;
    }

    public static Supplier<?> getDisplayMetrics(StruggleDetectorSet detectorFactory) {
        return detectorFactory.displayMetrics;
    }

    public void recordEvent(EventInfo event, EventKind kind) {

        // Kinds without a queue are not stored, but they may still clear their fallback queue
        // below.
        Deque<EventRecord> list = eventsByTrigger.get(kind);
        if (list != null) {
            EventRecord record = new EventRecord(event);
            list.add(record);
            LOGGER.log('d', "event added %s for trigger %s", record, kind);
        }

        // a new screen clears the queue of the trigger it falls back to
        EventKind key = triggerFallbacks.get(kind);
        if (key == null) {
            return;
        }
        // For example, an Activity event with BLANK_PAGE enabled is appended to the Activity
        // queue. The Touch queue used by the rage-click filter is then emptied.
        Collection<EventRecord> queue = eventsByTrigger.get(key);
        if (queue != null) {
            queue.clear();
        }

    }
}
