/*
 * Hosts a TextureView whose surface lifecycle, layout and touch input are reported to native
 * methods. Every pixel value is divided by the display density before it is passed on, so the
 * native side receives dp. Each native notification goes through a guarded wrapper that does
 * nothing once stopCallbacks has set released. Attaching, detaching, visibility and position
 * changes run through Scheduler.runOnMainThreadBlocking, so the calling thread waits for them. A
 * virtual SurfaceTexture can take the place of the system one: getSurfaceTexture then returns it,
 * and the matching notifications are posted to the main thread.
 */
package com.mibevo.lmi.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.SurfaceTexture
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import com.mibevo.lmi.Scheduler
import app.input3.KeyEventDispatcher
import app.input3.ViewKeyEvent
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt

/**
 * The lint check flags views without the standard constructors; this one also needs nativePtr, so
 * it can only be built from code.
 */
@SuppressLint("ViewConstructor")
internal class Window(
    context: Context,

    private val nativePtr: Long,

) : TextureView(context) {

    /**
     * Forwards the system texture events with pixel sizes converted to dp; updates per frame are
     * ignored.
     */
    private inner class SurfaceTextureListener : TextureView.SurfaceTextureListener {

        override fun onSurfaceTextureAvailable(
            surface: SurfaceTexture, width: Int, height: Int
        ) {
            notifySurfaceTextureAvailableGuarded(width.px2dp(), height.px2dp())
        }

        override fun onSurfaceTextureDestroyed(
            surface: SurfaceTexture
        ): Boolean {
            notifySurfaceTextureDestroyedGuarded()
            // Returning true lets TextureView release the texture itself after this callback.
            return true
        }

        override fun onSurfaceTextureSizeChanged(
            surface: SurfaceTexture, width: Int, height: Int
        ) {
            notifySurfaceTextureSizeChangedGuarded(width.px2dp(), height.px2dp())
        }

        override fun onSurfaceTextureUpdated(
            surface: SurfaceTexture
        ) {
        }
    }

    /**
     * Supplies a distinct texture name for each virtual SurfaceTexture; the first one created gets
     * 1.
     */
    private val virtualSurfaceTextureIdCounter = AtomicInteger()

    init {
        id = View.generateViewId()
        // Stays hidden until setVisibilityOnUiThread makes it visible.
        setVisibility(GONE)
        surfaceTextureListener = SurfaceTextureListener()
        Log.d(TAG, "Constructed in Java")
    }

    private var virtualSurfaceTexture: SurfaceTexture? = null

    /**
     * The display density, never less than 0.75.
     */
    private val pixelDensity: Float
        get() {
            // The floor keeps low-density screens from inflating dp values; density 0.5 becomes
            // 0.75, so 150 px maps to 200 dp rather than 300.
            return resources.displayMetrics.density.coerceAtLeast(0.75f)
        }

    /**
     * Converts a dp value to pixels, by multiplying with the pixel density.
     */
    private fun Int.dp2px(): Int {
        return this.toFloat().dp2px()
    }

    private fun Float.dp2px(): Int {
        return (this * pixelDensity).roundToInt()
    }

    /**
     * Converts a pixel value to dp, by dividing by the pixel density.
     */
    private fun Int.px2dp(): Int {
        return this.toFloat().px2dp()
    }

    /**
     * Converts a pixel value to dp, by dividing by the pixel density.
     */
    private fun Float.px2dp(): Int {
        // Rounds to the nearest dp, e.g. 1080 px at density 2.625 is 411.43, which gives 411.
        return (this / pixelDensity).roundToInt()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Other actions, such as cancel, are not forwarded but are still consumed by the return
        // below.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_POINTER_DOWN,
            -> {
                // For down and up, only the pointer at actionIndex changed, so only that pointer
                // is reported.
                val pointerIndex = event.actionIndex
                val pointerId = event.getPointerId(pointerIndex)
                val x = event.getX(pointerIndex).px2dp()
                val y = event.getY(pointerIndex).px2dp()
                notifyTouchEventGuarded(pointerId, LMI_TOUCH_STATE_START, x, y)
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_POINTER_UP,
            -> {
                val pointerIndex = event.actionIndex
                val pointerId = event.getPointerId(pointerIndex)
                val x = event.getX(pointerIndex).px2dp()
                val y = event.getY(pointerIndex).px2dp()
                notifyTouchEventGuarded(pointerId, LMI_TOUCH_STATE_STOP, x, y)
            }

            MotionEvent.ACTION_MOVE -> {
                val count = event.pointerCount
                // A move event carries no single changed pointer, so every active pointer is
                // reported with its current position.
                for (pointerIndex in 0 until count) {
                    val pointerId = event.getPointerId(pointerIndex)
                    val x = event.getX(pointerIndex).px2dp()
                    val y = event.getY(pointerIndex).px2dp()
                    notifyTouchEventGuarded(pointerId, LMI_TOUCH_STATE_MOVE, x, y)
                }
            }
        }
        // Consuming every event keeps the rest of each gesture coming to this view.
        return true
    }

    override fun getSurfaceTexture(): SurfaceTexture? {

        // Return the virtualSurfaceTexture, if one has been set.
        // When not set, fall back to the regular system one.
        return virtualSurfaceTexture ?: super.getSurfaceTexture()
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        // Get view ID
        val viewId = try {
            // When the id has no resource entry, getResourceName throws, and the name falls back
            // to one built from the numeric id.
            this.resources.getResourceName(this.id)
        } catch (ignored: Exception) {
            "UNKNOWN_VIEW_${this.id}"
        }

        // Forward to dispatcher
        val viewKeyEvent = ViewKeyEvent(event, viewId)
        KeyEventDispatcher.getInstance().handleKeyEvent(viewKeyEvent)

        // If dispatcher wants to handle, return true
        if (KeyEventDispatcher.shouldHandleKeyEvent(event)) {
            return true
        }
        return super.onKeyPreIme(keyCode, event)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val x = l.px2dp()
        val y = t.px2dp()
        // Right minus left gives the width in pixels, e.g. 0 and 1080 at density 2.625 give 411
        // dp.
        val w = (r - l).px2dp()
        val h = (b - t).px2dp()
        Log.d(
            TAG,
            "Layout changed:" +
                " position = ${x},${y}, size = ${w}x${h}"
        )
        // The argument order is width, height, x, y, matching the native signature rather than the
        // log text.
        notifyLayoutChangedGuarded(w, h, x, y)
    }

    fun setVirtualSurfaceTexture(
        width: Int,
        height: Int,
    ) {
        // Incremented on each call, so successive virtual textures never share a name.
        val idCounter = virtualSurfaceTextureIdCounter.incrementAndGet()
        // The counter value is passed as the texture name; no GL texture is created here.
        val texture = SurfaceTexture(idCounter)

        setVirtualSurfaceTexture(texture, width, height)
    }

    fun setVirtualSurfaceTexture(
        virtualSurfaceTexture: SurfaceTexture?,
        width: Int,
        height: Int,
    ) {
        Log.d(
            TAG, "setVirtualSurfaceTexture:" +
                    " width = ${width}, height = ${height}, texture = ${virtualSurfaceTexture}"
        )

        // Stored before the posted notifications run, so getSurfaceTexture returns the new texture
        // to callers straight away. The replaced texture is released, as TextureView's own
        // setSurfaceTexture releases its previous one.
        this.virtualSurfaceTexture?.takeIf { it !== virtualSurfaceTexture }?.release()
        this.virtualSurfaceTexture = virtualSurfaceTexture

        // A null texture means the virtual surface is removed, so only the destroyed notification
        // is posted.
        if (virtualSurfaceTexture == null) {
            Scheduler.runOnMainThread {
                notifySurfaceTextureDestroyedGuarded()
            }
        }
        else {
            Scheduler.runOnMainThread {
                // Both notifications run in one posted task, so native code sees availability
                // before the size update, with the same dp size.
                notifySurfaceTextureAvailableGuarded(width.px2dp(), height.px2dp())
                notifySurfaceTextureSizeChangedGuarded(width.px2dp(), height.px2dp())
            }
        }
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    private fun addViewOnUiThread(
        viewGroup: ViewGroup,
        w: Int,
        h: Int,
        x: Int,
        y: Int,
    ) {
        // Blocks until the view is added and sized; a failure inside the task reaches the caller
        // as ExecutionException.
        Scheduler.runOnMainThreadBlocking {
            viewGroup.addView(this@Window)
            updateLayoutParams(x, y, w, h)
        }
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    private fun removeViewOnUiThread() {
        // When the view is not attached to a ViewGroup, nothing is scheduled.
        val viewGroup = parent as? ViewGroup?
        if (viewGroup != null) {
            Scheduler.runOnMainThreadBlocking {
                viewGroup.removeView(this@Window)
            }
        }
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    private fun setContentViewOnUiThread(
        activity: Context,
        w: Int,
        h: Int,
        x: Int,
        y: Int,
    ) {
        // A non-Activity context is skipped silently, without raising an error.
        if (activity !is Activity) {
            return
        }
        Scheduler.runOnMainThreadBlocking {
            activity.setContentView(this@Window)
            updateLayoutParams(x, y, w, h)
        }
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    private fun setVisibilityOnUiThread(
        visibility: Int,
    ) {
        // Runs on the main thread because visibility changes must happen on the UI thread.
        Scheduler.runOnMainThreadBlocking {
            setVisibility(visibility)
        }
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    private fun setPositionOnUiThread(
        w: Int,
        h: Int,
        x: Int,
        y: Int,
    ) {
        Scheduler.runOnMainThreadBlocking {
            updateLayoutParams(x, y, w, h)
        }
    }

    /**
     * Takes dp values and converts each to pixels before storing it in the layout params.
     */
    internal fun updateLayoutParams(
        x: Int,
        y: Int,
        w: Int,
        h: Int,
    ) {
        var layoutParams = layoutParams
        if (layoutParams != null) {
            // Position is applied only through top and left margins, so it has an effect only when
            // the parent's params support margins.
            if (layoutParams is ViewGroup.MarginLayoutParams) {
                layoutParams.topMargin = y.dp2px()
                layoutParams.leftMargin = x.dp2px()
            }
            layoutParams.width = w.dp2px()
            layoutParams.height = h.dp2px()
        }
        setLayoutParams(layoutParams)
    }

    private fun stopCallbacks() {
        Log.d(TAG, "stopCallbacks")
        // From here on every guarded notify does nothing, and detaching the listener also stops
        // the system texture callbacks.
        released = true
        surfaceTextureListener = null
    }

    private fun notifySurfaceTextureAvailableGuarded(
        w: Int,
        h: Int,
    ) {
        // Skipped after release, so native code is not called once callbacks are stopped.
        if (!released) {
            Log.d(TAG, "notifySurfaceTextureAvailable: size = ${w}x${h}")
            notifySurfaceTextureAvailable(w, h)
        }
    }

    private external fun notifySurfaceTextureAvailable(
        w: Int,
        h: Int,
    )

    private fun notifySurfaceTextureDestroyedGuarded() {
        if (!released) {
            Log.d(TAG, "notifySurfaceTextureDestroyed")
            notifySurfaceTextureDestroyed()
        }
    }

    private external fun notifySurfaceTextureDestroyed()

    private fun notifySurfaceTextureSizeChangedGuarded(
        w: Int,
        h: Int,
    ) {
        if (!released) {
            Log.d(TAG, "notifySurfaceTextureSizeChanged: size = ${w}x${h}")
            notifySurfaceTextureSizeChanged(w, h)
        }
    }

    private external fun notifySurfaceTextureSizeChanged(
        w: Int,
        h: Int,
    )

    private fun notifyLayoutChangedGuarded(
        w: Int,
        h: Int,
        x: Int,
        y: Int,
    ) {
        if (!released) {
            Log.d(TAG, "notifyLayoutChanged: position = ${x}x${y}, size = ${w}x${h}")
            notifyLayoutChanged(w, h, x, y)
        }
    }

    private external fun notifyLayoutChanged(w: Int, h: Int, x: Int, y: Int)

    private fun notifyTouchEventGuarded(
        pointerId: Int,
        action: Int,
        x: Int,
        y: Int,
    ) {
        if (!released) {
            notifyTouchEvent(pointerId, action, x, y)
        }
    }

    private external fun notifyTouchEvent(
        pointerId: Int,
        action: Int,
        x: Int,
        y: Int,
    )

    /**
     * Starts false; only stopCallbacks sets it, and it is never reset, so stopping is permanent
     * for this view.
     */
    private var released = false

    companion object {

        private const val TAG = "Window"

        /**
         * These values are passed as the action argument of notifyTouchEvent for pointer down,
         * move and up.
         */
        private const val LMI_TOUCH_STATE_START = 0
        private const val LMI_TOUCH_STATE_MOVE = 1
        private const val LMI_TOUCH_STATE_STOP = 2
    }
}
