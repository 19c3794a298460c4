package com.mibevo.lmi.audio

import android.media.AudioManager

/**
 * Internal, so only this module can use or implement it.
 */
internal interface AudioFocusApi {
  /**
   * Requests the audio focus.
   *
   * Requests the audio focus and registers the passed listener to process audio focus changed
   * events.
   *
   * @param onAudioFocusChangeListener a listener to register for audio focus changes
   * @return a lock to release the audio focus requested.
   */
  fun request(onAudioFocusChangeListener: AudioManager.OnAudioFocusChangeListener): RequestLock

  interface RequestLock {
    /**
     * The result of the [request] request.
     *
     * @see AudioManager.AUDIOFOCUS_REQUEST_GRANTED
     */
    val result: Int

    /**
     * Abandons the request for the audio focus.
     *
     * @see AudioManager.abandonAudioFocus
     */
    fun abandon(): Int
  }
}
