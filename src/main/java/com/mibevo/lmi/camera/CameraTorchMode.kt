/*
 * Pairs torch off/on with a JNI integer and a CameraX TorchState value; both lookups return Off
 * for null or unmatched integers.
 */
package com.mibevo.lmi.camera

import androidx.camera.core.TorchState

enum class CameraTorchMode(val jniValue: Int, val androidValue: Int) {
    Off(0, TorchState.OFF),
    On(1, TorchState.ON);

    val enabled get() = this == On

    companion object {
        fun fromAndroidValue(integer: Int?) =
            values().find { integer != null && it.androidValue == integer } ?: Off

        fun fromJniValue(integer: Int?) =
            values().find { integer != null && it.jniValue == integer } ?: Off
    }
}
