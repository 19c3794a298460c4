package app.input;

import android.graphics.Point;

/**
 * Where a pointer of a gesture was.
 */
public class PointerPosition {

    public final Point position;

    public PointerPosition(Point position) {
        this.position = position;
    }

    public Point getPosition() {
        return position;
    }
}
