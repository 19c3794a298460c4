package app.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the call-site helpers of the missing native library. No native library is loaded here,
 * nothing runs as an override, and a call site is recognised by the stack frame that called its caller.
 */
public final class CallSiteUtils {
    private static final Set<String> SITES = new HashSet<>();

    private CallSiteUtils() {
    }

    public static boolean isNativeAvailable() {
        return false;
    }

    public static boolean isCalledFromOverride() {
        return false;
    }

    public static synchronized boolean isFirstCallFromSite() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        return SITES.add(stack.length > 2 ? stack[2].toString() : "");
    }
}
