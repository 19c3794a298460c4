/*
 * Emits the first display's rotation in degrees, once when collection starts and again on each
 * display change, until the collector cancels.
 */
package com.mibevo.lmi.utils

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Surface

import com.mibevo.lmi.Scheduler

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/**
 * Track changes in display (device) rotation.
 */
fun Context.trackDisplayRotation(): Flow<Int> = channelFlow {
    val displayManager = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager

    val listener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {}
        override fun onDisplayRemoved(displayId: Int) {}
        override fun onDisplayChanged(displayId: Int) = trigger()

        fun trigger() {
            // Only the first listed display is read; with none, rotation is null and falls to 0.
            val firstDisplay = displayManager.displays.firstOrNull()
            val degrees = when (firstDisplay?.rotation) {
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> 0
            }
            trySend(degrees)
        }
    }

    // Sending before registering gives each collector the current rotation without waiting for a
    // change.
    listener.trigger()
    displayManager.registerDisplayListener(listener, Scheduler.handler)
    // awaitClose suspends the producer and unregisters the listener once the flow is cancelled.
    awaitClose {
        displayManager.unregisterDisplayListener(listener)
    }
}
