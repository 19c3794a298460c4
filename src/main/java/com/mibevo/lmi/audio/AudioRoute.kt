package com.mibevo.lmi.audio

import android.media.AudioDeviceInfo

/**
 * One selectable route: where sound is captured ([input], null without a microphone) and played.
 */
data class AudioRoute(val type: AudioRouteType, val input: AudioDevice?, val output: AudioDevice)

enum class AudioRouteType {
    Earpiece,
    Speaker,
    WiredHeadphones,
    WiredHeadset,
    UsbHeadset,
    BluetoothSco,
}

/**
 * Device kinds the routes are built from, each with its AudioDeviceInfo type.
 */
enum class AudioDeviceType(val androidValue: Int) {
    BuiltInMicrophone(AudioDeviceInfo.TYPE_BUILTIN_MIC),
    BuiltInEarpiece(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE),
    BuiltInSpeaker(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER),
    WiredHeadset(AudioDeviceInfo.TYPE_WIRED_HEADSET),
    WiredHeadphones(AudioDeviceInfo.TYPE_WIRED_HEADPHONES),
    UsbHeadset(AudioDeviceInfo.TYPE_USB_HEADSET),
    BluetoothSco(AudioDeviceInfo.TYPE_BLUETOOTH_SCO),
}
