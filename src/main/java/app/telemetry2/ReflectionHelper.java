package app.telemetry2;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reflective look-ups.
 */
public final class ReflectionHelper {

    private ReflectionHelper() {
    }

    /**
     * Calls the public static methods of holder that take no arguments, in declaration order, and
     * returns the first result that is not null; null when none gives one.
     */
    public static Object invokeFirstMatching(Class<?> holder) throws ReflectiveOperationException {
        for (Method method : holder.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && Modifier.isPublic(method.getModifiers())
                    && method.getParameterTypes().length == 0) {
                Object result = method.invoke(null);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }
}
