/*
 * Passes its five arguments, in order, as one array to Sets.toUnmodifiableSet.
 */
package app.snapshot;

import java.util.Set;

public final class SetFactory {

    public static Set setOf(Object elem1, Object elem2, Object elem3, Object elem4, Object elem5) {
        return Sets.toUnmodifiableSet(new Object[]{elem1, elem2, elem3, elem4, elem5});
    }
}
