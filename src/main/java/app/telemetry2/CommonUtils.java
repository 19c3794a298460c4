package app.telemetry2;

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
}
