/*
 * Represents having no focus: request returns one shared lock whose result and abandon both report
 * a failed request.
 */
package com.mibevo.lmi.audio

import android.media.AudioManager

internal object AudioFocusAlwaysDisabled : AudioFocusApi {

    val lock = object : AudioFocusApi.RequestLock {
        override val result: Int get() = AudioManager.AUDIOFOCUS_REQUEST_FAILED
        override fun abandon() = AudioManager.AUDIOFOCUS_REQUEST_FAILED
    }

    override fun request(listener: AudioManager.OnAudioFocusChangeListener): AudioFocusApi.RequestLock = lock
}
