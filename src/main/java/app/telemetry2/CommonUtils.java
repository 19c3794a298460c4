package app.telemetry2;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Small object helpers.
 */
public final class CommonUtils {

    private CommonUtils() {
    }

    public static String mapToString(java.util.Map<?, ?> map) {
        return String.valueOf(map);
    }

    public static boolean equalsNullSafe(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The activity a context is or wraps, looking through at most maxDepth wrappers; or null. */
    public static Activity findActivity(Context context, int maxDepth) {
        for (int i = 0; context != null && i <= maxDepth; i++) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = context instanceof ContextWrapper ? ((ContextWrapper) context).getBaseContext() : null;
        }
        return null;
    }
}
