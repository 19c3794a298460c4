/*
 * Tracks which cameras a native peer can use. At class load the companion configures the shared
 * CameraX provider, and each instance then awaits that provider and publishes it as
 * globalProvider. startDeviceDetector launches one background enumeration, which filters the
 * cameras, stores their Camera2 ids in devices and then notifies native code through nativeHandle.
 * stopDeviceDetector cancels that job so that a later start can enumerate again.
 */
package com.mibevo.lmi.camera

import android.content.Context
import android.util.Log
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraXConfig
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.concurrent.futures.await
import com.google.common.util.concurrent.ListenableFuture
import com.mibevo.lmi.LogLevel
import com.mibevo.lmi.Loggable
import com.mibevo.lmi.printLogMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@Suppress("UNUSED")
/**
 * Video Device Manager
 */
class VideoManager(context: Context, private val nativeHandle: Long) {
    companion object: Loggable.Tag("VideoManager") {

        /**
         * SupervisorJob keeps one failing coroutine from cancelling the others launched in this
         * shared scope.
         */
        val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

        /**
         * This runs when the class is initialized, before any constructor calls getInstance, so
         * configureInstance takes effect first.
         */
        init {
            val config = Camera2Config.defaultConfig()
            CameraXConfig.Builder.fromConfig(config).setMinimumLoggingLevel(Log.WARN).build()
                .let {
                    ProcessCameraProvider.configureInstance(it)
                }
        }
    }

    private val provider: ListenableFuture<ProcessCameraProvider> = ProcessCameraProvider.getInstance(context)

    private var detectDevicesJob: Job? = null

    var devices: Array<String> = arrayOf()
        private set

    private external fun nativeProcessAvailable(nativeHandle: Long, deviceName: String, available: Boolean)

    private external fun nativeProcessDeviceChange(managerHandle: Long)

    /**
     * On any exception, including a failed await, the error is logged, devices keeps its previous
     * array and native code is not notified.
     */
    private suspend fun enumerateDevices()  {
        try {
            // Filtering runs before distinctBy, so a lens facing keeps its first usable camera.
            devices = provider.await().availableCameraInfos.asSequence().map {
                VideoCharacteristics(it)
            }.filter {
                !it.hasMonochromeCapability
            }.filter {
                // Cameras reporting no video capability are dropped.
                it.iterateVideoCapabilities().any()
            }.distinctBy {
                // one camera per lens facing unless all supported cameras are requested
                if (!showAllSupportedCameras) it.lensFacing else it
            }.map {
                it.camera2Info.cameraId
            }.toList().toTypedArray()

            // The native side is notified only after devices holds the new array, so it can read
            // the updated list.
            nativeProcessDeviceChange(nativeHandle)

        } catch (e: Exception) {
            printLogMessage(LogLevel.Error, "$logTag: enumerateDevices failed\n${e.message}\n${Log.getStackTraceString(e)}")
        }
    }

    fun startDeviceDetector(): Boolean {
        synchronized(this) {
            // Enumeration is launched at most once until stopDeviceDetector clears the job.
            if (detectDevicesJob == null) {
                detectDevicesJob = scope.launch {
                    enumerateDevices()
                }
            }
            return true
        }
    }

    fun stopDeviceDetector(): Boolean {
        detectDevicesJob?.cancel()
        // Clearing the job lets the next startDeviceDetector call launch a fresh enumeration.
        detectDevicesJob = null
        return true
    }

    /**
     * Until this coroutine assigns globalProvider, reading it throws
     * UninitializedPropertyAccessException.
     */
    init {
        scope.launch {
            try {
                globalProvider = provider.await()
            } catch (e: Exception) {
                printLogMessage(LogLevel.Error, "$logTag: ProcessCameraProvider.getInstance() failed\n${e.message}\n${Log.getStackTraceString(e)}")
            }
        }
    }
}
