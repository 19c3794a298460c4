/*
 * Requests focus on Android O and later with a full-gain AudioFocusRequest for voice-communication
 * speech. The request runs once, when the lock object is built, and abandoning reuses the same
 * request object.
 */
package com.mibevo.lmi.audio

import android.annotation.TargetApi
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

@TargetApi(Build.VERSION_CODES.O)
internal class AudioFocusApi26(private val manager: AudioManager) : AudioFocusApi {

    override fun request(listener: AudioManager.OnAudioFocusChangeListener): AudioFocusApi.RequestLock {
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

        // Since delayed gain is accepted, the result can be delayed rather than granted;
        // AudioFocus treats that as no focus until its listener reports a gain.
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAcceptsDelayedFocusGain(true)
            .setAudioAttributes(attributes)
            .setOnAudioFocusChangeListener(listener)
            .build()

        return object : AudioFocusApi.RequestLock {
            override val result: Int = manager.requestAudioFocus(request)
            override fun abandon(): Int = manager.abandonAudioFocusRequest(request)
        }
    }
}
