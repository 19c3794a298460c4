package app.gesture;

import android.graphics.Point;

/**
 * Touch information that a hybrid (web) layer reports with its event.
 */
public class ContextInfo {

    public final Point position;
    /** True when the hybrid layer sent its own page state. */
    public final boolean ownPageState;
    /** What the web layer reported about the touched element. */
    public String description;
    public String className;
    public String input;
    public String controlName;
    public String beaconValue;
    public boolean sensitive;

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

    public String getDescription() {
        return description;
    }

    public String getClassName() {
        return className;
    }

    public String getInput() {
        return input;
    }

    public String getControlName() {
        return controlName;
    }

    public String getBeaconValue() {
        return beaconValue;
    }

    public boolean isSensitive() {
        return sensitive;
    }
}
