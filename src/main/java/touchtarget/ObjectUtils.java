package touchtarget;

import java.util.Objects;

public final class ObjectUtils {
    /**
     * Returns a default value if the object passed is {@code null}.
     *
     * <pre>{@code
     * firstNonNull(null, null)      = NullPointerException
     * firstNonNull(null, "")        = ""
     * firstNonNull(null, "zz")      = "zz"
     * firstNonNull("abc", *)        = "abc"
     * }</pre>
     *
     * @throws NullPointerException if both {@code first} and {@code second} are {@code null}
     */
    public static Object firstNonNull(Object first, Object second) {
        if (first != null) {
            return first;
        }
        // Reached only when first is null. A null second then throws with the message
        // "defaultObj".
        return Objects.requireNonNull(second, "defaultObj");
    }
}
