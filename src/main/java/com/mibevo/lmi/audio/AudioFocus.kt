/*
 * Reference-counts audio focus across callers keyed by tag. The first lock requests focus through
 * the API variant picked by SDK level, and removing the last tag abandons it. Focus state comes
 * first from the request result and then from platform focus-change callbacks. Each change is
 * posted to the main thread, where the constructor callback runs first and then every registered
 * block. All lock and unlock work is serialized on the callback map.
 */
package com.mibevo.lmi.audio

import android.media.AudioManager
import android.os.Build
import com.mibevo.lmi.LogLevel
import com.mibevo.lmi.Loggable
import com.mibevo.lmi.Scheduler
import com.mibevo.lmi.printLogMessage

class AudioFocus(manager: AudioManager, private val onFocusChanged: (Boolean) -> Unit) {

    companion object : Loggable.Tag("AudioFocus")

    private val callbacks = HashMap<Any, (Boolean) -> Unit>()
    /**
     * Devices below Android O use the stream-based request; newer ones use an AudioFocusRequest.
     */
    private val api = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        AudioFocusApi1(manager)
    } else {
        AudioFocusApi26(manager)
    }

    /**
     * While nothing is locked, this holds a lock whose result and abandon always report failure,
     * so the field is never null.
     */
    private var lock: AudioFocusApi.RequestLock = AudioFocusAlwaysDisabled.lock

    var hasFocus: Boolean = false
        private set(value) {
            if (field == value) return
            field = value
            printLogMessage(LogLevel.Debug, "$logTag: hasFocus = $value")

            // Listeners run on the main thread. toList copies the map, under its lock, so a callback
            // may lock or unlock during iteration.
            Scheduler.runOnMainThread {
                onFocusChanged(value)
                synchronized(callbacks) { callbacks.values.toList() }.forEach { it(value) }
            }
        }

    var requested: Boolean = false
        private set(value) {
            if (field == value) return
            field = value
            printLogMessage(LogLevel.Debug, "$logTag: requested = $value")
        }

    /**
     * Locking a tag that is already present replaces its block without a second request, because
     * the map is no longer empty. The block is called at once with the current state, on the
     * caller's thread.
     */
    fun lock(tag: Any, block: (granted: Boolean) -> Unit) = synchronized(callbacks) {
        if (callbacks.isEmpty()) {
            lock = api.request(OnAudioFocusChangeListener())

            printLogMessage(LogLevel.Debug, "$logTag: request: result = ${lock.result}")
            requested = true

            // A delayed result, which is neither failed nor granted, counts as no focus until a
            // gain callback arrives.
            hasFocus = when (lock.result) {
                AudioManager.AUDIOFOCUS_REQUEST_FAILED -> false
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> true
                else -> false
            }
        }

        callbacks[tag] = block
        block(hasFocus)
    }

    fun unlock(tag: Any) = synchronized(callbacks) {
        // Unknown tags do nothing; focus is abandoned only when the last tag is removed.
        if ((callbacks.remove(tag) != null) && callbacks.isEmpty()) {
            val result = lock.abandon()
            printLogMessage(LogLevel.Debug, "$logTag: abandon: result = $result")

            lock = AudioFocusAlwaysDisabled.lock
            requested = false
            hasFocus = false
        }
    }

    private inner class OnAudioFocusChangeListener : AudioManager.OnAudioFocusChangeListener {
        override fun onAudioFocusChange(focusChange: Int) {
            printLogMessage(LogLevel.Debug, "$logTag: onAudioFocusChange: focusChange = $focusChange")

            // Only a full gain counts as focus; every transient gain and every loss clears it.
            hasFocus = when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> true
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> false
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK -> false
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE -> false
                AudioManager.AUDIOFOCUS_LOSS -> false
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> false
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> false
                else -> false
            }
        }
    }
}
