package app.input;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Where the pointers of a gesture were at one moment (the touch detector makes one at the start
 * and one at the end of a gesture): each pointer's location in the window, the gesture's position
 * (the first pointer's location, the same Point), the first pointer's place on the screen and, for
 * a swipe, its direction.
 */
public class PointerPosition {

    public final Point position;
    public final List<Point> locations;
    public final Point pointer;
    public final String direction;

    public PointerPosition(Point position) {
        this(Collections.singletonList(position), null, null);
    }

    public PointerPosition(List<Point> locations, Point pointer, String direction) {
        this.locations = new ArrayList<>(locations);
        this.position = locations.isEmpty() ? new Point() : locations.get(0);
        this.pointer = pointer;
        this.direction = direction;
    }

    public Point getPosition() {
        return position;
    }

    public void setPosition(int x, int y) {
        position.set(x, y);
    }

    public float getX() {
        return position.x;
    }

    public float getY() {
        return position.y;
    }

    public int getPointerCount() {
        return locations.size();
    }

    public Point getLocation(int index) {
        return locations.get(index);
    }

    public Point getFirstLocation() {
        return locations.isEmpty() ? null : locations.get(0);
    }

    public boolean hasPointer() {
        return pointer != null;
    }

    /** The first pointer's place on the screen, which setPosition leaves as it is. */
    public float getPointerX() {
        return pointer.x;
    }

    public float getPointerY() {
        return pointer.y;
    }

    /** "up", "down", "left" or "right" for a swipe; null otherwise. */
    public String getDirection() {
        return direction;
    }

    @Override
    public String toString() {
        return "PointerPosition{" + locations + (direction == null ? "" : ", " + direction) + '}';
    }
}
