package app.init;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the native bridge of the missing native library (members that the build's callers use).
 * No native flag is set, so isEnabled answers false; reports are kept in memory.
 */
public final class NativeBridge {
    private static final List<String> REPORTS = new ArrayList<>();

    private NativeBridge() {
    }

    public static boolean isEnabled(String key) {
        return false;
    }

    public static synchronized void report(String key, String[] params) {
        REPORTS.add(key + Arrays.toString(params));
    }
}
