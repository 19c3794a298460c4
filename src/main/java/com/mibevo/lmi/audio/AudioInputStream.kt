/*
 * Records float PCM audio, mono or stereo, from the voice-communication source, with optional
 * noise suppression, echo cancellation and gain control. The constructor checks the microphone
 * permission, then tries sample rates in order until one AudioRecord builds. Each build attempt
 * also takes audio focus under this stream's tag. Call start before read. release frees the
 * recorder, the effects, focus and the route listener exactly once, and after it every read
 * returns -1.
 */
package com.mibevo.lmi.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.util.Log
import com.mibevo.lmi.LogLevel
import com.mibevo.lmi.Loggable
import com.mibevo.lmi.Scheduler
import com.mibevo.lmi.printLogMessage
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

class AudioInputStream(
    context: Context,
    preferredSampleRate: Int,
    private val stereo: Boolean,
    private val enableAEC: Boolean,
    private val enableAGC: Boolean,
    private val enableNS: Boolean,
) {

    companion object : Loggable.Tag("AudioInputStream")

    /**
     * Each flag flips only once, through compareAndSet, so repeated start or release calls do
     * nothing.
     */
    private val started = AtomicBoolean(false)
    private val released = AtomicBoolean(false)
    /**
     * Obtained with this stream as owner and handed back in release.
     */
    private val central = AudioCentralManager.obtain(context, this)

    private val handle: AudioRecord
    private val sampleRate: Int
    private var noiseSuppressor: NoiseSuppressor? = null
    private var acousticEchoCanceler: AcousticEchoCanceler? = null
    private var automaticGainControl: AutomaticGainControl? = null

    init {
        // The preferred rate goes first and may repeat a fallback. For example, if a preferred
        // 48000 fails, the order continues 32000, 16000 and then 48000 again.
        val sampleRates: MutableList<Int> = arrayListOf(preferredSampleRate, 32000, 16000, 48000, 44100, 24000, 8000)

        // 32000 Hz is not tried on SM-T865 devices
        if ("SM-T865" in Build.MODEL) {
            sampleRates.removeAll { it == 32000 }
        }

        // Without the permission the constructor throws before any recorder is built.
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            printLogMessage(LogLevel.Error, "$logTag: init: RECORD_AUDIO is not granted")
            throw Exception("RECORD_AUDIO is not granted")
        }

        // The sequence is lazy, so building stops at the first rate that succeeds. A rate that
        // throws is skipped: if 32000 throws and 16000 builds, the stream records at 16000.
        val createdAudioRecord = sampleRates.asSequence()
            .map { runCatching { tryCreate(it) }.getOrNull() to it }
            .firstOrNull { it.first != null }

        val audioRecord = createdAudioRecord?.first
        val sampleRate = createdAudioRecord?.second
        // If every rate fails, the constructor throws.
        if (audioRecord == null || sampleRate == null) {
            throw Exception("failed to crate input stream")
        }

        printLogMessage(LogLevel.Debug, "$logTag: created")
        this.handle = audioRecord
        this.sampleRate = sampleRate
    }

    private fun onAudioRouteChanged(route: AudioRoute?) {
        printLogMessage(LogLevel.Debug, "$logTag: onAudioRouteChanged: route = $route")
        // Clearing the preferred device lets the platform choose the input after each route
        // change.
        handle.preferredDevice = null
    }

    /**
     * Builds a recorder at one rate with the platform's minimum buffer size. It attaches the
     * requested effects to the recorder's session, adds a routing listener and locks audio focus
     * under this stream's tag.
     */
    private fun tryCreate(sampleRate: Int): AudioRecord {
        val format = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
            .setSampleRate(sampleRate)
            .setChannelMask(if (stereo) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO)
            .build()

        // For an unsupported rate and format, this returns a negative error code, which the
        // builder rejects, so the attempt throws and the next rate is tried.
        val recordBufferSize = AudioRecord.getMinBufferSize(
            format.sampleRate,
            format.channelMask,
            format.encoding,
        )

        val audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION

        val recordBuilder = AudioRecord.Builder()
            .setAudioFormat(format)
            .setAudioSource(audioSource)
            .setBufferSizeInBytes(recordBufferSize)

        val record = recordBuilder.build()

        // Each effect is created only when it was requested and the device reports it available.
        if (enableNS && NoiseSuppressor.isAvailable()) {
            noiseSuppressor = NoiseSuppressor.create(record.audioSessionId)
        }

        if (enableAEC && AcousticEchoCanceler.isAvailable()) {
            acousticEchoCanceler = AcousticEchoCanceler.create(record.audioSessionId)
        }

        if (enableAGC && AutomaticGainControl.isAvailable()) {
            automaticGainControl = AutomaticGainControl.create(record.audioSessionId)
        }

        record.addOnRoutingChangedListener(RoutingListener(), null)

        // The block is empty, so the stream holds focus but does not react to focus changes.
        central.audioFocus.lock(this) {}

        return record
    }


    /**
     * Blocks until the buffer's full capacity is filled and returns the byte count. It returns -1
     * before start, after release or on an exception. Results of zero or less are the recorder's
     * error codes and are logged.
     */
    fun read(buffer: ByteBuffer): Int {
        if (!started.get() || released.get()) {
            printLogMessage(LogLevel.Warning, "$logTag: read: invalid state")
            return -1
        }

        return try {
            // Resetting to position 0 makes every read overwrite the buffer from its start.
            buffer.position(0)

            handle.read(buffer, buffer.capacity(), AudioRecord.READ_BLOCKING)
                .apply {
                    if (this <= 0) {
                        printLogMessage(LogLevel.Error, "$logTag: read: state = ${handle.state}, result = $this")
                    }
                }
        } catch (throwable: Throwable) {
            printLogMessage(
                LogLevel.Error,
                "$logTag: read: unexpected exception\n${throwable.message}\n${Log.getStackTraceString(throwable)}",
            )
            -1
        }
    }

    fun release() {
        if (!released.compareAndSet(false, true)) return
        printLogMessage(LogLevel.Debug, "$logTag: release")

        handle.release()
        noiseSuppressor?.release()
        acousticEchoCanceler?.release()
        automaticGainControl?.release()
        central.audioFocus.unlock(this)
        central.unregisterAudioRouteListener(this)
        // Hands back the manager obtained in the constructor for this owner.
        AudioCentralManager.release(this)
    }

    fun start() {
        if (!started.compareAndSet(false, true)) return
        printLogMessage(LogLevel.Debug, "$logTag: start")

        handle.startRecording()
        central.registerAudioRouteListener(this, this::onAudioRouteChanged)
        // Applies the current route right away on the main thread, instead of waiting for the
        // first change.
        Scheduler.runOnMainThread { onAudioRouteChanged(central.currentAudioRoute) }
    }


    /**
     * Only logs the device the recorder is routed to; routing itself is not changed here.
     */
    private inner class RoutingListener : AudioRecord.OnRoutingChangedListener {
        override fun onRoutingChanged(record: AudioRecord) {
            val device = handle.routedDevice
            printLogMessage(LogLevel.Debug, "$logTag: onRoutingChanged: device = ${device?.id}")
        }
    }
}
