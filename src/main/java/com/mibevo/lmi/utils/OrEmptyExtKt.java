package com.mibevo.lmi.utils;

/**
 * A sanitation helper to provide a guaranteed default value for a nullable int array.
 */
public final class OrEmptyExtKt {
    public static final int[] orEmpty(int[] arr) {
        // Null becomes a new zero-length array. A non-null array is returned itself, not copied.
        return arr == null ? new int[0] : arr;
    }
}
