/*
 * Converts between Android Configuration orientation constants and the names Undefined, Landscape
 * and Portrait, and classifies a Surface rotation as portrait or landscape.
 */
package app.telemetry2;

import android.content.res.Configuration;
import android.view.Surface;

public class OrientationUtils {

    /**
     * Null and any unrecognised name, including a lowercase landscape, map to portrait.
     */
    public static int parseOrientation(String orientationName) {
        if (orientationName == null)
            return Configuration.ORIENTATION_PORTRAIT;
        switch (orientationName) {
            case "Undefined":
                return Configuration.ORIENTATION_UNDEFINED;
            case "Landscape":
                return Configuration.ORIENTATION_LANDSCAPE;
            default:
                return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    /**
     * Any constant other than undefined or landscape, including square, is named Portrait.
     */
    public static String getOrientationName(int orientation) {
        switch (orientation) {
            case Configuration.ORIENTATION_UNDEFINED:
                return "Undefined";
            case Configuration.ORIENTATION_LANDSCAPE:
                return "Landscape";
            default:
                return "Portrait";
        }
    }

    /**
     * Rotations 0 and 180 are reported as Portrait; 90, 270 and any other value as Landscape.
     */
    public static String getPortraitOrLandscape(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_180:
            case Surface.ROTATION_0:
                return "Portrait";
            default:
                return "Landscape";
        }
    }
}
