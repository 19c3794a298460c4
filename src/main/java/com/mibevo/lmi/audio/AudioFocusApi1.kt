/*
 * Requests focus with the pre-Android O call, full gain on the voice-call stream. The request runs
 * once, when the lock object is built. The lock keeps the same listener, because abandoning needs
 * it.
 */
package com.mibevo.lmi.audio

import android.media.AudioManager

internal class AudioFocusApi1(private val manager: AudioManager) : AudioFocusApi {

    override fun request(listener: AudioManager.OnAudioFocusChangeListener): AudioFocusApi.RequestLock {
        return object : AudioFocusApi.RequestLock {
            override val result: Int = manager.requestAudioFocus(
                listener,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN,
            )

            override fun abandon(): Int = manager.abandonAudioFocus(listener)
        }
    }
}
