package com.mibevo.lmi.audio;

import android.media.AudioManager;

/**
 * Package-private, so only types in com.mibevo.lmi.audio can use or implement it.
 */
interface AudioFocusApi {
  /**
   * Requests the audio focus.
   *
   * <p>Requests the audio focus and registers the passed listener to process audio focus changed
   * events.
   *
   * @param onAudioFocusChangeListener a listener to register for audio focus changes
   * @return a lock to release the audio focus requested.
   */
  RequestLock request(AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener);

  interface RequestLock {
    /**
     * Returns the result of the {@link #request} request.
     *
     * @see AudioManager#AUDIOFOCUS_REQUEST_GRANTED
     */
    int getResult();

    /**
     * Abandons the request for the audio focus.
     *
     * @see AudioManager#abandonAudioFocus(AudioManager.OnAudioFocusChangeListener)
     */
    int abandon();
  }
}
