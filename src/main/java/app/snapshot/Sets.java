/*
 * Copies an array into an unmodifiable set. It throws NullPointerException on a null element and
 * IllegalArgumentException on a repeated one, so {a, b, a} fails at the second a.
 */
package app.snapshot;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class Sets {
    public static Set toUnmodifiableSet(Object[] obj) {
        Set set = new HashSet(obj.length);
        Object[] objArr = obj;
        for (Object obj2 : objArr) {
            Objects.requireNonNull(obj2);
            if (!set.add(obj2)) {
                throw new IllegalArgumentException("duplicate element: " + obj2);
            }
        }
        return Collections.unmodifiableSet(set);
    }
}
