@file:JvmName("OrEmptyExtKt")

package com.mibevo.lmi.utils

/**
 * A sanitation helper to provide a guaranteed default value for a nullable int array.
 */
fun IntArray?.orEmpty(): IntArray {
    // Null becomes a new zero-length array. A non-null array is returned itself, not copied.
    return this ?: IntArray(0)
}
