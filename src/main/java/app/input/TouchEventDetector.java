package app.input;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

import app.events2.EventAction;
import app.events2.EventData;
import app.events2.EventDispatcher;

/**
 * Turns the motion events of a window into touch events: a gesture runs from the first pointer
 * down to the last pointer up; a move beyond the touch slop makes it a swipe (with its direction),
 * else holding it for the long-press timeout a long press, else a tap. Each gesture goes to the bus
 * as a ViewTouched EventData "Touch": view is the view under the start, properties "action" (an
 * EventAction), "source" (the PointerPosition at the start) and, for a swipe, "previousSource"
 * (the PointerPosition at the end).
 */
public class TouchEventDetector {

    public final EventDispatcher eventBus;
    public final Window window;
    public final int touchSlop;
    public PointerPosition start;
    public long startTime;

    public TouchEventDetector(EventDispatcher eventBus, Window window) {
        this.eventBus = eventBus;
        this.window = window;
        this.touchSlop = ViewConfiguration.get(window.getContext()).getScaledTouchSlop();
    }

    public void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                start = positionOf(event, null);
                startTime = event.getEventTime();
                break;
            case MotionEvent.ACTION_UP:
                if (start != null) {
                    onGesture(event);
                }
                start = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                start = null;
                break;
            default:
                break;
        }
    }

    public final void onGesture(MotionEvent up) {
        Point from = start.getFirstLocation();
        int dx = (int) up.getX() - from.x;
        int dy = (int) up.getY() - from.y;
        EventData data = new EventData("Touch");
        EventAction action;
        if (Math.hypot(dx, dy) > touchSlop) {
            action = EventAction.Swipe;
            String direction = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? "right" : "left") : (dy > 0 ? "down" : "up");
            start = new PointerPosition(start.locations, start.pointer, direction);
            data.properties.put("previousSource", positionOf(up, direction));
        } else {
            action = up.getEventTime() - startTime >= ViewConfiguration.getLongPressTimeout()
                    ? EventAction.LongPress : EventAction.Tap;
        }
        View root = window.peekDecorView();
        data.parentView = root;
        data.view = root == null ? null : findTarget(root, from.x, from.y);
        data.properties.put("action", action);
        data.properties.put("source", start);
        eventBus.dispatch(EventDispatcher.EventType.ViewTouched, data);
    }

    public static PointerPosition positionOf(MotionEvent event, String direction) {
        List<Point> locations = new ArrayList<>();
        for (int i = 0; i < event.getPointerCount(); i++) {
            locations.add(new Point((int) event.getX(i), (int) event.getY(i)));
        }
        return new PointerPosition(locations, new Point((int) event.getRawX(), (int) event.getRawY()), direction);
    }

    /** The deepest visible view at (x, y), given in view's own coordinates; the top-most child wins. */
    public static View findTarget(View view, int x, int y) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int localX = x + group.getScrollX();
            int localY = y + group.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE && localX >= child.getLeft() && localX < child.getRight()
                        && localY >= child.getTop() && localY < child.getBottom()) {
                    return findTarget(child, localX - child.getLeft(), localY - child.getTop());
                }
            }
        }
        return view;
    }
}
