/*
 * Describes an audio device by id, type, display name and optional platform handle; equality and
 * hashing use only the id.
 */
package com.mibevo.lmi.audio

import android.media.AudioDeviceInfo

data class AudioDevice(
    val id: Int,
    val type: AudioDeviceType,
    val name: String,
    val handle: AudioDeviceInfo?,
) {
    override fun equals(other: Any?): Boolean {
        return other is AudioDevice && other.id == id
    }

    override fun hashCode(): Int {
        return id
    }

    override fun toString(): String {
        return "AudioDevice(id=$id, type=$type, name='$name')"
    }
}
