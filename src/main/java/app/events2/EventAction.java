/*
 * Lists the user actions an event can record, each with a display label and a numeric category: 0
 * for Tap and LongPress, 1 for Swipe, ZoomOut, ZoomIn and Scroll. withLabel resolves labels
 * through a map built once at class load, and toString returns the label, so a label read back
 * maps to the same constant.
 */
package app.events2;

import java.util.HashMap;
import java.util.Map;

public enum EventAction {
    Back("Navigate back", 2),
    Activity("View Loaded", 4),
    Tap("Tap", 0),
    SetText("SetText", 3),
    LongPress("Long Press", 0),
    Swipe("Swipe", 1),
    ZoomOut("Zoom Out", 1),
    ZoomIn("Zoom In", 1),
    Scroll("Scroll", 1),
    Tilt("Tilt", 2),
    UnHandledException("UnHandledException", 4),
    Alert("Alert", 4),
    NonNative("NonNative", 4),
    PageUnload("PageUnload", 3),
    Background("Background", 2);

    /**
     * Filled from values() in the static block; lookups rely on each constant having a distinct
     * label.
     */
    public static Map<String, EventAction> BY_LABEL = new HashMap<String, EventAction>();

    public String label;
    public int category;

    static {
        for (EventAction action : values()) {
            BY_LABEL.put(action.label, action);
        }
    }

    EventAction(String label, int category) {
        this.label = label;
        this.category = category;
    }

    /**
     * The action with this label; any other label is NonNative. No constant's label changes.
     */
    public static EventAction withLabel(String label) {
        EventAction action = BY_LABEL.get(label);
        return action != null ? action : NonNative;
    }

    /**
     * Null-safe; true only for category 1: Swipe, ZoomOut, ZoomIn and Scroll.
     */
    public static boolean isSwipeGroup(EventAction action) {
        if (action == null) {
            return false;
        }

        return 1 == action.category;
    }

    /**
     * A new array in declaration order on each call, so callers may modify it.
     */
    public static EventAction[] allActions() {
        return new EventAction[] {
                Back, Activity, Tap, SetText, LongPress, Swipe, ZoomOut,
                ZoomIn, Scroll, Tilt, UnHandledException, Alert, NonNative, PageUnload, Background
        };
    }

    /**
     * True for category 0 or 1, which covers Tap, LongPress and the swipe group; null gives false.
     */
    public static boolean isGesture(EventAction action) {
        return isPrimaryTap(action) || isSwipeGroup(action);
    }

    public static boolean isPrimaryTap(EventAction action) {
        if (action == null) {
            return false;
        }

        return action.category == 0;
    }

    public static boolean isTapLike(EventAction action) {
        // Matches by constant rather than by category, so it is true only for Tap and LongPress.
        return action == Tap || action == LongPress;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
