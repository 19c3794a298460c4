/*
 * Turns the device's current audio inputs and outputs into a list of selectable audio routes and
 * applies the chosen route through AudioManager, including starting and stopping Bluetooth SCO.
 * Changes arrive from the AudioDeviceCallback, from the broadcast receiver for SCO and headset
 * audio state, and from the Bluetooth connection and name helpers; most of these paths end in
 * updateAvailableAudioRoutes, which rebuilds the routes and calls updateAudioRoute.
 * updateAudioRoute picks the requested route or the first available one, sets the audio mode from
 * audio focus, and publishes the result through setCurrentAudioRoute. The SCO flags and the retry
 * counter are shared between the receiver and updateAudioRoute. release undoes the registrations
 * made in init.
 */
package com.mibevo.lmi.audio

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.SystemClock
import com.mibevo.lmi.LogLevel.Debug
import com.mibevo.lmi.LogLevel.Warning
import com.mibevo.lmi.Loggable
import com.mibevo.lmi.Scheduler
import com.mibevo.lmi.audio.bt.BtDeviceConnected
import com.mibevo.lmi.audio.bt.BtDeviceName
import com.mibevo.lmi.printLogMessage
import compat.receiver.ReceiverRegistrar

/**
 * Registers a device callback and a broadcast receiver as soon as it is constructed, so every
 * instance must be paired with a call to release().
 */
class AudioCentral(private val context: Context) {

    companion object : Loggable.Tag("AudioCentral") {

        @SuppressLint("InlinedApi")
        private const val BLUETOOTH_CONNECT = Manifest.permission.BLUETOOTH_CONNECT

        /**
         * Milliseconds, compared against elapsedRealtime differences: if SCO connects more than
         * 5000 ms after its previous connect, the reconnection count restarts at 0.
         */
        private const val SCO_CONNECTED_RETRY_RESET_THRESHOLD = 5000
        /**
         * updateAudioRoute refuses the SCO route once the count exceeds this, so the fourth
         * counted disconnect triggers the fallback.
         */
        private const val SCO_RETRIES_COUNT = 3
    }

    /**
     * The route most recently published to listeners; it is null when no route is available.
     */
    var currentAudioRoute: AudioRoute? = null
        private set

    /**
     * This is true only while this class has set MODE_IN_COMMUNICATION, so release and
     * updateAudioManagerMode restore MODE_NORMAL only when they set the mode themselves.
     */
    private var audioManagerModeSet = false

    /** Currently requested audio route by user. */
    private var requestedAudioRoute: AudioRoute? = null

    private val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Holds native handles; a handle added twice is notified twice, and each remove drops one
     * copy.
     */
    private val devicesChangedListeners = ArrayList<Long>()
    /**
     * Keyed by token, so registering the same token again replaces its earlier block.
     */
    private val audioRouteListeners = HashMap<Any, (AudioRoute?) -> Unit>()

    private inner class Receiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            intent.action?.let { action ->
                when (action) {

                    @Suppress("DEPRECATION")
                    AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED -> {
                        // A missing extra is read as disconnected.
                        val scoAudioStateChanged =
                            intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
                        printLogMessage(Debug, "$logTag: scoAudioStateChanged, state = $scoAudioStateChanged")
                        when (scoAudioStateChanged) {
                            AudioManager.SCO_AUDIO_STATE_CONNECTED -> {
                                btDeviceName.update()
                                bluetoothScoWasConnecting = false
                                val currentSysTime = SystemClock.elapsedRealtime()
                                // Example: connects at 10000 ms and again at 12000 ms give a gap
                                // of 2000, so the count is kept; a reconnect at 16000 ms gives
                                // 6000 and resets it.
                                if (currentSysTime - scoLastConnectedTimestamp > SCO_CONNECTED_RETRY_RESET_THRESHOLD) {
                                    bluetoothScoReconnectionCount = 0
                                }
                                scoLastConnectedTimestamp = currentSysTime
                                bluetoothScoConnected = true
                            }
                            // CONNECTING only records the state and returns, skipping both the
                            // route logic and the route refresh.
                            AudioManager.SCO_AUDIO_STATE_CONNECTING -> {
                                bluetoothScoWasConnecting = true
                                return
                            }
                            AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> {
                                bluetoothScoWasConnecting = false
                                // Every disconnect, including a failed connect attempt, counts
                                // toward the retry limit checked in updateAudioRoute.
                                bluetoothScoReconnectionCount++
                                bluetoothScoConnected = false
                            }
                            else -> return
                        }
                        printLogMessage(Debug, "$logTag: bluetoothScoConnected = $bluetoothScoConnected")
                        // When updateAudioRoute requested SCO, a connect completes the switch
                        // here. A disconnect publishes nothing, and the refresh below re-runs
                        // updateAudioRoute, which either starts SCO again or, past the limit,
                        // falls back.
                        if (bluetoothScoRequestedRoute != null) {
                            if (bluetoothScoConnected) {
                                manager.isBluetoothScoOn = true
                                setCurrentAudioRoute(bluetoothScoRequestedRoute)
                            }
                        } else if (!bluetoothScoConnected) {
                            // SCO dropped without being requested here, so the user's route or the
                            // first available one is published.
                            val audioRoute = requestedAudioRoute ?: availableAudioRoutes.firstOrNull()
                            setCurrentAudioRoute(audioRoute)
                        }
                    }

                    @Suppress("DEPRECATION")
                    BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
                        // Connection changes are only logged and then fall through to the route
                        // refresh.
                        printLogMessage(Debug, "$logTag: onReceive: ACTION_CONNECTION_STATE_CHANGED")
                    }

                    @Suppress("DEPRECATION")
                    BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED -> {
                        // A missing extra yields -1, which is not the disconnect value, so the
                        // handler returns without refreshing.
                        val a2dpAudioStateChanged = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)
                        printLogMessage(Debug, "$logTag: a2dpAudioStateChanged = $a2dpAudioStateChanged")
                        // only a disconnect refreshes the routes
                        if (a2dpAudioStateChanged != BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                            return
                        }
                    }
                    else -> return
                }

                // Reached only for SCO connected or disconnected, headset connection changes and
                // headset audio disconnects.
                updateAvailableAudioRoutes()
            }
        }
    }

    private inner class AudioDeviceListener : AudioDeviceCallback() {

        var devicesReady = false
        /**
         * This is a snapshot of all input and output devices, empty until the first callback;
         * buildAudioDevice searches it.
         */
        var devices = arrayOf<AudioDeviceInfo>()

        override fun onAudioDevicesAdded(addedDevices: Array<AudioDeviceInfo>) {
            printLogMessage(Debug, "$logTag: onAudioDevicesAdded: devices = ${addedDevices.map { it.type }}")
            updateDevicesList()
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<AudioDeviceInfo>) {
            printLogMessage(Debug, "$logTag: onAudioDevicesRemoved: devices = ${removedDevices.map { it.type }}")
            updateDevicesList()
        }

        /**
         * The full device list is re-read instead of applying the added or removed deltas.
         */
        private fun updateDevicesList() {
            devicesReady = true
            devices = manager.getDevices(AudioManager.GET_DEVICES_INPUTS or AudioManager.GET_DEVICES_OUTPUTS)
            updateAvailableAudioRoutes()
        }

    }

    private val receiver = Receiver()
    private val audioDeviceListener = AudioDeviceListener()

    /**
     * A change in the Bluetooth device name rebuilds the routes so the SCO route shows the new
     * name.
     */
    private val btDeviceName = BtDeviceName(context) {
        updateAvailableAudioRoutes()
    }

    private val btDeviceConnected = BtDeviceConnected(context) {
        updateAvailableAudioRoutes()
    }

    /**
     * Focus changes re-run updateAudioRoute, which also updates the audio mode.
     */
    val audioFocus = AudioFocus(manager) {
        updateAudioRoute()
    }

    /** Audio routes available to user at the moment. */
    var availableAudioRoutes = arrayOf<AudioRoute>()
        /**
         * The order is earpiece, speaker, wired headphones, wired headset, USB, then Bluetooth;
         * the first entry is the default when nothing matching is requested.
         */
        private set

    // Whether BT SCO was requested by our code and is still being connected or was already connected
    private var bluetoothScoRequestedRoute: AudioRoute? = null

    // Whether BT SCO is connected
    private var bluetoothScoConnected = false

    private var bluetoothScoWasConnecting = false

    /**
     * elapsedRealtime in milliseconds at the last SCO connect; 0 until one happens or after a
     * reset in selectAudioRoute.
     */
    private var scoLastConnectedTimestamp = 0L
    private var bluetoothScoReconnectionCount = 0

    /**
     * init comes after all property initializers, so callbacks registered here never see
     * uninitialized fields.
     */
    init {
        printLogMessage(Debug, "$logTag: created")
        manager.registerAudioDeviceCallback(audioDeviceListener, null)
        val filter = IntentFilter().apply {
            @Suppress("DEPRECATION")
            addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)

            @Suppress("DEPRECATION")
            addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)

            @Suppress("DEPRECATION")
            addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
        }
        ReceiverRegistrar.registerReceiver(context, receiver, filter)
    }

    fun registerAudioRouteListener(token: Any, block: (AudioRoute?) -> Unit) {
        audioRouteListeners[token] = block
    }

    @SuppressLint("MissingPermission")
    private fun buildAudioDevice(type: AudioDeviceType): AudioDevice? {
        // Takes the first device of the matching Android type, or null if none is present.
        val info = audioDeviceListener.devices.firstOrNull {
            it.type == type.androidValue
        } ?: return null
        return AudioDevice(info.id, type, info.productName.toString(), info)
    }

    /**
     * The audio mode is restored only if this instance changed it.
     */
    fun release() {
        printLogMessage(Debug, "$logTag: released")
        ReceiverRegistrar.unregisterReceiver(context, receiver)
        if (audioManagerModeSet) {
            audioManagerModeSet = false
            manager.mode = AudioManager.MODE_NORMAL
        }
        btDeviceConnected.release()
        manager.unregisterAudioDeviceCallback(audioDeviceListener)
    }

    fun registerAudioRouteListenerNative(nativeListener: Long) {
        // The handle itself is the token, so unregisterAudioRouteListenerNative can remove the
        // listener by the same Long.
        registerAudioRouteListener(nativeListener) {
            onAudioRouteChanged(nativeListener, it)
        }
    }

    fun registerDevicesChangedListenerNative(nativeListener: Long) {
        devicesChangedListeners.add(nativeListener)
    }

    private external fun onAudioRouteChanged(nativeListener: Long, audioRoute: AudioRoute?)

    /**
     * Select [audioRoute] as override.
     */
    fun selectAudioRoute(audioRoute: AudioRoute?) {
        // The work is posted through Scheduler to the main thread rather than run on the caller's
        // thread.
        Scheduler.runOnMainThread {
            printLogMessage(Debug, "$logTag: selectAudioRoute = $audioRoute")
            // Choosing SCO or clearing the request resets the retry state, so SCO can be tried
            // again after the limit was reached.
            if (audioRoute == null || audioRoute.type == AudioRouteType.BluetoothSco) {
                bluetoothScoReconnectionCount = 0
                scoLastConnectedTimestamp = 0
            }
            requestedAudioRoute = audioRoute
            updateAudioRoute()
        }
    }

    fun unregisterAudioRouteListener(token: Any) {
        audioRouteListeners.remove(token)
    }

    fun unregisterAudioRouteListenerNative(nativeListener: Long) {
        unregisterAudioRouteListener(nativeListener)
    }

    fun unregisterDevicesChangedListenerNative(nativeListener: Long) {
        devicesChangedListeners.remove(nativeListener)
    }

    private external fun onDevicesChanged(nativeListener: Long)

    /**
     * Switch to [audioRoute].
     */
    private fun setCurrentAudioRoute(audioRoute: AudioRoute?) {
        // Listeners run later on the main thread, while currentAudioRoute changes at once. The
        // copy made by toList lets a listener unregister during the loop.
        Scheduler.runOnMainThread {
            audioRouteListeners.values.toList().forEach {
                it.invoke(audioRoute)
            }
        }
        printLogMessage(Debug, "$logTag: currentAudioRoute = $audioRoute")
        currentAudioRoute = audioRoute
    }

    private fun updateAudioManagerMode() {
        // Communication mode needs focus both requested and held. Normal mode returns only when
        // focus is no longer requested, so a lost focus that is still requested leaves the mode
        // unchanged.
        if (audioFocus.requested && audioFocus.hasFocus) {
            printLogMessage(Debug, "$logTag: updateAudioManagerMode: mode = communication")
            audioManagerModeSet = true
            manager.mode = AudioManager.MODE_IN_COMMUNICATION
        } else if (!audioFocus.requested && audioManagerModeSet) {
            printLogMessage(Debug, "$logTag: updateAudioManagerMode: mode = normal")
            audioManagerModeSet = false
            manager.mode = AudioManager.MODE_NORMAL
        }
    }

    /**
     * Reapply current audio route settings.
     */
    private fun updateAudioRoute() {
        val availableAudioRoutes = availableAudioRoutes
        // If the requested route is null or no longer available, the first available route is
        // used.
        var audioRoute = availableAudioRoutes.firstOrNull {
            it == requestedAudioRoute
        } ?: availableAudioRoutes.firstOrNull()
        var bluetoothSco = audioRoute?.type == AudioRouteType.BluetoothSco
        // Example: with routes [Earpiece, Speaker, BluetoothSco] and a count of 4, the route falls
        // back to Speaker, the last route that is not SCO.
        if (bluetoothSco && bluetoothScoReconnectionCount > SCO_RETRIES_COUNT) {
            printLogMessage(Warning, "$logTag: updateAudioRoute: sco retries limit reached")
            bluetoothSco = false
            audioRoute = availableAudioRoutes.lastOrNull { it.type != AudioRouteType.BluetoothSco }
        }
        updateAudioManagerMode()
        // While focus is not requested, even an SCO route goes to the regular branch and is
        // published without starting SCO.
        if (bluetoothSco && audioFocus.requested) { // route is BluetoothSco and we're running
            printLogMessage(Debug, "$logTag: updateAudioRoute: sco route, scoConnected = $bluetoothScoConnected")
            manager.isSpeakerphoneOn = false
            if (bluetoothScoConnected) {
                manager.isBluetoothScoOn = true
                setCurrentAudioRoute(audioRoute)
            } else {
                // The route is not published yet; the receiver publishes it when
                // SCO_AUDIO_STATE_CONNECTED arrives.
                manager.startBluetoothSco()
            }
            // This is set in both cases so the receiver knows this SCO connection was requested
            // here.
            bluetoothScoRequestedRoute = audioRoute
        } else { // route is regular and we're running or we're not running
            printLogMessage(Debug, "$logTag: updateAudioRoute: regular route, audioFocusActive = ${audioFocus.requested}")
            // SCO is stopped if it was requested here, or if it is connected while focus is
            // requested.
            if (bluetoothScoRequestedRoute != null || (bluetoothScoConnected && audioFocus.requested)) {
                printLogMessage(Debug, "$logTag: updateAudioRoute: regular route, stop sco")
                bluetoothScoConnected = false
                bluetoothScoRequestedRoute = null
                manager.stopBluetoothSco()
            }
            if (audioFocus.requested) { // while running, need to apply regular route
                manager.isBluetoothScoOn = false
                // Speakerphone is on only for the Speaker route and off for every other regular
                // route.
                manager.isSpeakerphoneOn = audioRoute?.type == AudioRouteType.Speaker
            }
            setCurrentAudioRoute(audioRoute)
        }
    }

    @SuppressLint("MissingPermission")
    private fun updateAvailableAudioRoutes() {
        // The built-in microphone is the input of the earpiece, speaker and headphones routes and
        // is stored with its handle cleared.
        val builtInMic = buildAudioDevice(AudioDeviceType.BuiltInMicrophone)?.copy(handle = null)
        val earpiece = buildAudioDevice(AudioDeviceType.BuiltInEarpiece)
        val speaker = buildAudioDevice(AudioDeviceType.BuiltInSpeaker)
        val wiredHeadset = buildAudioDevice(AudioDeviceType.WiredHeadset)
        val wiredHeadphones = buildAudioDevice(AudioDeviceType.WiredHeadphones)
        val usbHeadset = buildAudioDevice(AudioDeviceType.UsbHeadset)
        // The SCO device is offered only while btDeviceConnected reports a connection, and it
        // carries the name from btDeviceName.
        val bluetooth = if (btDeviceConnected.connected) {
            buildAudioDevice(AudioDeviceType.BluetoothSco)?.copy(name = btDeviceName.name)
        } else {
            null
        }

        val audioRoutes = mutableListOf<AudioRoute>()

        // Example: when wired headphones are plugged in, the earpiece route is dropped, while the
        // speaker route remains.
        if (earpiece != null && wiredHeadset == null && wiredHeadphones == null && usbHeadset == null) {
            audioRoutes += AudioRoute(AudioRouteType.Earpiece, builtInMic, earpiece)
        }

        speaker?.run {
            audioRoutes += AudioRoute(AudioRouteType.Speaker, builtInMic, this)
        }

        wiredHeadphones?.run {
            audioRoutes += AudioRoute(AudioRouteType.WiredHeadphones, builtInMic, this)
        }

        wiredHeadset?.run {
            // Headsets use the same device as both input and output.
            audioRoutes += AudioRoute(AudioRouteType.WiredHeadset, this, this)
        }

        usbHeadset?.run {
            audioRoutes += AudioRoute(AudioRouteType.UsbHeadset, this, this)
        }

        bluetooth?.run {
            audioRoutes += AudioRoute(AudioRouteType.BluetoothSco, this, this)
        }

        printLogMessage(Debug, "$logTag: updateAvailableAudioRoutes:${audioRoutes.joinToString("\n\t", "\n\t")}")

        this.availableAudioRoutes = audioRoutes.toTypedArray()

        // Native listeners are told before the route is applied; the copy allows removal during
        // the loop.
        devicesChangedListeners.toList().forEach { onDevicesChanged(it) }

        updateAudioRoute()
    }
}
