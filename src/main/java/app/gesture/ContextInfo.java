package app.gesture;

import android.graphics.Point;

/**
 * Touch information that a hybrid (web) layer reports with its event.
 */
public class ContextInfo {

    public final Point position;
    /** True when the hybrid layer sent its own page state. */
    public final boolean ownPageState;

    public ContextInfo(Point position, boolean ownPageState) {
        this.position = position;
        this.ownPageState = ownPageState;
    }

    public Point getPosition() {
        return position;
    }

    public boolean hasOwnPageState() {
        return ownPageState;
    }
}
