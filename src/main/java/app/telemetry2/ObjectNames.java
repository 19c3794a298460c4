/*
 * Derives a label for an object, using its session id when it supplies a non-empty one and its
 * class simple name otherwise. It also trims package prefixes from class name strings.
 */
package app.telemetry2;

import android.text.TextUtils;

import agent.core.SessionIdProvider;

public class ObjectNames {

    public static String nameOf(Object obj) {
        SessionIdProvider sessionIdProvider = obj instanceof SessionIdProvider ? (SessionIdProvider) obj : null;
        if (sessionIdProvider != null && !TextUtils.isEmpty(sessionIdProvider.getSessionId())) {
            return sessionIdProvider.getSessionId();
        } else {
            return obj != null ? obj.getClass().getSimpleName() : null;
        }
    }

    /**
     * Keeps the text after the last dot, so a.b.Foo gives Foo; a name with no dot, or whose only
     * dot is at index 0 as in .Foo, is returned whole.
     */
    public static String simpleName(String className) {
        if (TextUtils.isEmpty(className))
            return className;

        int i = className.lastIndexOf(".");
        return i > 0 ? className.substring(i + 1) : className;
    }
}
