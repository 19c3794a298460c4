package app.telemetry2;

import java.util.Collection;

/**
 * Byte array search helpers.
 */
public final class ByteArrayUtils {

    private ByteArrayUtils() {
    }

    public static boolean isEmpty(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }

    public static int indexOf(byte[] bytes, byte[] pattern) {
        return indexOfFrom(bytes, pattern, 0);
    }

    public static int indexOfFrom(byte[] bytes, byte[] pattern, int from) {
        return indexOfRange(bytes, pattern, from, bytes.length);
    }

    /** The first index in [from, to) where the whole pattern starts and fits before to, or -1. */
    public static int indexOfRange(byte[] bytes, byte[] pattern, int from, int to) {
        int end = Math.min(to, bytes.length) - pattern.length;
        for (int i = Math.max(from, 0); i <= end; i++) {
            int j = 0;
            while (j < pattern.length && bytes[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    /** The first element, or null for a null or empty collection. */
    public static <T> T firstElement(Collection<T> items) {
        return items == null || items.isEmpty() ? null : items.iterator().next();
    }
}
