/*
 * Maps camera lens facing between integer codes used across the JNI boundary and CameraX
 * lens-facing constants, falling back to External for null or unmatched codes in either direction.
 */
package com.mibevo.lmi.camera

import androidx.camera.core.CameraSelector

enum class CameraPosition(val jniValue: Int, val androidValue: Int) {
    Front(0, CameraSelector.LENS_FACING_FRONT),
    Back(1, CameraSelector.LENS_FACING_BACK),
    External(2, CameraSelector.LENS_FACING_EXTERNAL);

    companion object {
        /**
         * A null argument never matches, so it yields External just like an unknown lens-facing
         * value.
         */
        fun fromAndroid(integer: Int?) =
            values().find { integer != null && it.androidValue == integer } ?: External

        fun fromJniValue(integer: Int?) =
            values().find { integer != null && it.jniValue == integer } ?: External
    }
}
