/*
 * Reports display properties by id from a cached display array and forwards display and
 * orientation changes to native code together with pointerWrapper. On every display event and
 * every rotation change, the cache is refreshed before native code is notified, so native code
 * reading back through the getters sees current data. start() enables the orientation sensor and
 * registers the display listener on the main-thread handler, and stop() undoes both. Lookups for
 * an unknown id return 0, 0.0f or "Null Screen".
 */
package com.mibevo.lmi

import android.content.Context
import android.graphics.Point
import android.hardware.SensorManager
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.OrientationEventListener
import java.nio.ByteBuffer

class ScreenManager(context: Context, private val pointerWrapper: ByteBuffer) {
    companion object {
        private const val TAG = "ScreenManager"
    }

    private val appContext = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private val displayManager = appContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    private val displayListener = InnerDisplayListener()
    /**
     * Sensor orientation rounded to 0, 90, 180 or 270 degrees, or -1 when unknown; getRotation
     * reports it only for the default display.
     */
    private var deviceRotation = 0

    private inner class InnerOrientationEventListener :
        OrientationEventListener(appContext, SensorManager.SENSOR_DELAY_NORMAL) {
        override fun onOrientationChanged(orientation: Int) {
            // The ranges overlap at 145 and 225, and when takes the first match, so 145 gives 90
            // and 225 gives 180; for example, 200 gives 180, and both 10 and 330 give 0.
            val rotation = when (orientation) {
                ORIENTATION_UNKNOWN -> -1
                in 45 until 146 -> 90
                in 145 until 226 -> 180
                in 225 until 316 -> 270
                else -> 0
            }

            // Repeated readings within the same bucket are dropped, so native code is notified
            // only when the rounded rotation changes.
            if (deviceRotation == rotation) return

            deviceRotation = rotation
            Log.d(TAG, "new rotation in java: rotation = $rotation")
            updateDisplays()
            // Always reports display id 0, which is Display.DEFAULT_DISPLAY, the only display
            // whose rotation is tracked.
            rotationChanged(0, pointerWrapper)
        }
    }

    private val orientationEventListener = InnerOrientationEventListener()
    private var displays: Array<Display> = displayManager.displays

    private fun updateDisplays() {
        displays = displayManager.displays
    }

    /**
     * Linear search of the cache; returns null when the id is not present.
     */
    private fun getDisplay(displayId: Int) = displays.find { it.displayId == displayId }

    init {
        updateDisplays()
        Log.d(TAG, "construct done in java")
    }

    private external fun displayAdded(displayId: Int, pointerWrapper: ByteBuffer)
    private external fun displayRemoved(displayId: Int, pointerWrapper: ByteBuffer)
    private external fun displayChanged(displayId: Int, pointerWrapper: ByteBuffer)
    private external fun rotationChanged(displayId: Int, pointerWrapper: ByteBuffer)


    private inner class InnerDisplayListener : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {
            Log.d(TAG, "display added in java")
            updateDisplays()
            displayAdded(displayId, pointerWrapper)
        }

        override fun onDisplayChanged(displayId: Int) {
            Log.d(TAG, "display changed in java")
            updateDisplays()
            displayChanged(displayId, pointerWrapper)
        }

        override fun onDisplayRemoved(displayId: Int) {
            Log.d(TAG, "display removed in java")
            updateDisplays()
            displayRemoved(displayId, pointerWrapper)
        }
    }

    /**
     * Logical density scale factor of the display, or 0.0f for an unknown id.
     */
    fun getDensity(displayId: Int) = getDisplay(displayId)?.let { display ->
        DisplayMetrics().let {
            display.getMetrics(it)
            it.density
        }
    } ?: 0.0f

    fun getDisplayIds() = displays.map { it.displayId }.toIntArray()

    fun getName(displayId: Int) = getDisplay(displayId)?.name ?: "Null Screen"

    /**
     * Full size from getRealSize, without subtracting system decorations; compare it with the
     * work-area getters below.
     */
    fun getRealHeight(displayId: Int) =
        getDisplay(displayId)?.let { display -> Point().let { display.getRealSize(it); it.y } } ?: 0

    fun getRealWidth(displayId: Int) =
        getDisplay(displayId)?.let { display -> Point().let { display.getRealSize(it); it.x } } ?: 0

    /**
     * Non-default displays always report 0.
     */
    fun getRotation(displayId: Int) = if (isDefaultDisplay(displayId)) {
        deviceRotation
    } else {
        0
    }

    /**
     * Uses the deprecated Display height, which can be smaller than getRealHeight when system
     * decorations take space.
     */
    @Suppress("DEPRECATION")
    fun getWorkAreaHeight(displayId: Int) = getDisplay(displayId)?.height ?: 0

    @Suppress("DEPRECATION")
    fun getWorkAreaWidth(displayId: Int) = getDisplay(displayId)?.width ?: 0

    fun getXdpi(displayId: Int) = getDisplay(displayId)?.let { display ->
        DisplayMetrics().let {
            display.getMetrics(it)
            it.xdpi
        }
    } ?: 0.0f

    fun getYdpi(displayId: Int) = getDisplay(displayId)?.let { display ->
        DisplayMetrics().let {
            display.getMetrics(it)
            it.ydpi
        }
    } ?: 0.0f

    fun isDefaultDisplay(displayId: Int) = displayId == Display.DEFAULT_DISPLAY

    fun start(): Boolean {
        Log.d(TAG, "LmiScreenManager started in java")
        orientationEventListener.enable()
        // Display callbacks arrive on the main looper through handler.
        displayManager.registerDisplayListener(displayListener, handler)
        return true
    }

    fun stop() {
        Log.d(TAG, "LmiScreenManager stopped in java")
        // Disables the sensor listener and removes the display listener that start registered.
        orientationEventListener.disable()
        displayManager.unregisterDisplayListener(displayListener)
    }
}
