/*
 * Static helpers that treat null collections and maps as empty in checks, plus small list
 * operations for mapping, filtering, joining, comparing and printing. The several isEmpty variants
 * all come down to the same two null-or-empty checks.
 */
package app.telemetry2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Null-safe collection checks.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /** The value under key, or defaultValue when absent; a value of another type fails where it is used. */
    @SuppressWarnings("unchecked")
    public static <T> T getValue(Map<String, ?> map, String key, T defaultValue) {
        // map must not be null. A key mapped to null gives defaultValue, just as a missing key
        // does.
        Object value = map.get(key);
        return value != null ? (T) value : defaultValue;
    }

    public static boolean isEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNullOrEmpty(Collection<?> items) {
        return isEmpty(items);
    }

    public static boolean isMapEmpty(Map<?, ?> map) {
        return isEmpty(map);
    }

    public static boolean isEmptyMap(Map<?, ?> map) {
        return isEmpty(map);
    }

    public static <T, R> List<R> map(Collection<T> items, Function<T, R> mapper) {
        // Unlike the null-safe checks, this method needs items to be non-null. The result list is
        // presized to items' size and keeps their iteration order.
        List<R> result = new ArrayList<>(items.size());
        for (T item : items) {
            result.add(mapper.apply(item));
        }
        return result;
    }

    public static <T> boolean containsAny(Collection<T> items, Collection<T> candidates) {
        // Either side being null or empty gives false. Otherwise the search stops at the first
        // candidate found in items.
        if (isEmpty(items) || isEmpty(candidates)) {
            return false;
        }
        for (T candidate : candidates) {
            if (items.contains(candidate)) {
                return true;
            }
        }
        return false;
    }

    /** The items that match, in order. */
    public static <T> List<T> filter(Collection<T> items, java.util.function.Predicate<T> match) {
        List<T> result = new java.util.ArrayList<>();
        for (T item : items) {
            if (match.test(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /** The names joined with ", ", skipping nulls; empty for a null list. */
    public static String joinNonNull(List<String> names) {
        StringBuilder out = new StringBuilder();
        if (names != null) {
            for (String name : names) {
                if (name != null) {
                    // The separator depends on whether anything has been written yet, so leading
                    // nulls add no separator: [null, "a", null, "b"] gives "a, b".
                    out.append(out.length() == 0 ? "" : ", ").append(name);
                }
            }
        }
        return out.toString();
    }

    public static <T> T first(List<T> items) {
        return isEmpty(items) ? null : items.get(0);
    }

    public static <T> boolean equalLists(List<T> a, List<T> b) {
        return a == null ? b == null : a.equals(b);
    }

    public static <T> int hashList(List<T> items) {
        return items == null ? 0 : items.hashCode();
    }

    public static <T> String listToString(List<T> items) {
        // A null list gives "null" here, whereas describe() gives "[]".
        return String.valueOf(items);
    }

    /** The items as text, "[]" for null. */
    public static <T> String describe(List<T> items) {
        return items == null ? "[]" : items.toString();
    }
}
