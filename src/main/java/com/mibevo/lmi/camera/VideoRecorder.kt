/*
 * Exposes one camera, chosen by its camera2 id, as a frame source for native code. CameraX
 * ImageAnalysis frames pass through a channel to a coroutine worker, which attaches a rotation to
 * each one and hands it to nativeFrameReceived. start launches that worker on VideoManager.scope
 * and stores its job and arguments in videoState under the instance lock. stop, or a restart with
 * different arguments, cancels the job; the worker's finally block then unbinds the use case on
 * the main thread and closes any frames still queued. The torch flow links the torchMode setter to
 * the running worker, which applies each value to the bound camera.
 */
package com.mibevo.lmi.camera

import android.content.Context
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.util.Log
import android.util.Size
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.mibevo.lmi.LogLevel
import com.mibevo.lmi.Loggable
import com.mibevo.lmi.Scheduler
import com.mibevo.lmi.printLogMessage
import com.mibevo.lmi.utils.CustomLifecycleOwner
import com.mibevo.lmi.utils.collectInScope
import com.mibevo.lmi.utils.trackDisplayRotation
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoRecorder(
    private val context: Context,
    private val deviceId: String,
    private val nativeHandle: Long,
) {
    private val provider = globalProvider
    private val lifecycle = CustomLifecycleOwner()
    /**
     * Requested torch mode. The worker collects this StateFlow while bound, so a value set before
     * start still takes effect, because a StateFlow hands its current value to each new collector.
     */
    private val cameraTorchMode = MutableStateFlow(CameraTorchMode.Off)

    val name: String
    /**
     * Always empty.
     */
    val pictureCapabilities: Array<VideoCapability> = emptyArray()
    /**
     * Recomputed from the characteristics on every read.
     */
    val videoCapabilities: Array<VideoCapability>
        get() = characteristics.iterateVideoCapabilities().toList().toTypedArray()

    val torchAvailable: Boolean
    var torchMode: Int
        get() = CameraTorchMode.fromAndroidValue(characteristics.info.torchState.value).jniValue
        set(value) {
            cameraTorchMode.value = CameraTorchMode.fromJniValue(value)
        }

    val facing: Int

    private val cameraPosition: CameraPosition
    private val characteristics: VideoCharacteristics
    /**
     * Null while no worker is running; read and written only inside synchronized(this).
     */
    private var videoState: VideoState? = null

    init {
        printLogMessage(LogLevel.Info, "$logTag: init: deviceId = $deviceId")
        val allCharacteristics = provider.availableCameraInfos.map(::VideoCharacteristics)
        val index = allCharacteristics.indexOfFirst { it.camera2Info.cameraId == deviceId }
        // An unknown deviceId gives index -1, getOrNull returns null, and requireNotNull throws
        // IllegalArgumentException.
        characteristics = requireNotNull(allCharacteristics.getOrNull(index)) {
            "init: camera not found, deviceId = $deviceId"
        }

        // Cameras with the same lens facing, one per facing unless all supported cameras are shown
        val sameFacingCharacteristics = allCharacteristics.asSequence()
            .filter { char -> char.lensFacing == characteristics.lensFacing }
            .distinctBy {
                // With the flag off, distinctBy on lensFacing keeps only the first camera of that
                // facing, so the list has one entry. With it on, only equal entries are dropped.
                if (!showAllSupportedCameras) {
                    it.lensFacing
                } else {
                    it
                }
            }
            .toList()
        // Counts the cameras listed before this one; for cameras [A, B] and deviceId B it gives 1.
        val cameraIndex = sameFacingCharacteristics.asSequence()
            .takeWhile { elem ->
                elem.camera2Info.cameraId != deviceId
            }
            .count()

        cameraPosition = CameraPosition.fromAndroid(characteristics.lensFacing)
        facing = cameraPosition.jniValue
        torchAvailable = characteristics.info.hasFlashUnit()
        // With cameras [A, B] and this camera B, the name is the position followed by " 2"; a
        // single camera of that facing gets the bare position.
        name = if (sameFacingCharacteristics.size <= 1) cameraPosition.toString() else "$cameraPosition ${cameraIndex + 1}"
    }

    fun start(format: String, width: Int, height: Int, frameInterval: Long): Boolean {
        printLogMessage(
            LogLevel.Info,
            "$logTag: start: format = $format, width = $width, height = $height, frameInterval = $frameInterval"
        )
        val args = StartArgs(format, width, height, frameInterval)
        // The check, the cancel and the store of the new state happen under one lock, so
        // concurrent start and stop calls cannot leave two jobs recorded.
        synchronized(this) {
            with(this.videoState) {
                if (this == null) return@with
                // StartArgs is a data class, so identical arguments keep the running worker and
                // return without restarting.
                if (this.args == args) return true
                // The old job is cancelled but not joined; its cleanup runs while the new worker
                // starts.
                this.job.cancel()
            }

            VideoManager.scope.launch {
                printLogMessage(LogLevel.Debug, "$logTag: worker started")
                try {
                    worker(this, args)
                } catch (e: CancellationException) {
                    printLogMessage(LogLevel.Debug, "$logTag: worker finished")
                } catch (e: Exception) {
                    printLogMessage(
                        LogLevel.Error,
                        "$logTag: worker crashed\n${e.message}\n${Log.getStackTraceString(e)}"
                    )
                    // Any other failure is passed to native code, with an empty string when the
                    // exception has no message.
                    nativeNotifyError(nativeHandle, e.message ?: "")
                }
            }.also { job ->
                this.videoState = VideoState(job, args)
            }
        }
        // Returns true on every path.
        return true
    }

    fun stop() {
        printLogMessage(LogLevel.Info, "$logTag: stop")
        synchronized(this) {
            videoState?.job?.cancel()
            videoState = null
        }
    }

    private fun createImageAnalysis(args: StartArgs): ImageAnalysis {
        // When the sensor is mounted at 90 or 270 degrees the target size is swapped; a 1280x720
        // request becomes 720x1280.
        val frameSize = if (characteristics.info.sensorRotationDegrees % 180 == 0) {
            Size(args.width, args.height)
        } else {
            Size(args.height, args.width)
        }
        val builder = ImageAnalysis.Builder()
            .setImageQueueDepth(6)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_BLOCK_PRODUCER)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
            .setTargetResolution(frameSize)
        Camera2Interop.Extender(builder).setCaptureRequestOption(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
            .setCaptureRequestOption(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
            .setCaptureRequestOption(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO)
            .also {
                val size = Size(args.width, args.height)
                // 1 s divided by the interval in nanoseconds; 33_333_333 gives 30. frameInterval
                // must be positive, since zero throws ArithmeticException.
                val targetFrameRate = (TimeUnit.SECONDS.toNanos(1) / args.frameInterval).toInt()
                val outputFormat = pixelFormatFromString(args.format)
                val minFrameDuration = characteristics.configMap.getOutputMinFrameDuration(outputFormat, size)
                // The requested interval, raised to at least the shortest duration the stream
                // configuration allows for this format and size.
                val targetFrameDuration = args.frameInterval.coerceAtLeast(minFrameDuration)
                // Targets [15,30], [30,30] and [24,60] at 30 fps have distances 0, 0 and 30; the 0
                // group wins and its lowest lower bound gives [15,30].
                when {
                    // Pick the ranges whose upper bound is closest to the target rate, then the lowest lower bound
                    characteristics.autoExposureFpsRanges.isNotEmpty() -> it.setCaptureRequestOption(
                        CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                        characteristics.autoExposureFpsRanges.groupBy { range ->
                            abs(range.upper - targetFrameRate)
                        }.minBy { entry ->
                            entry.key
                        }.value.minBy { range ->
                            range.lower
                        }
                    )

                    // Used only when the camera lists no AE fps ranges and reports a nonzero
                    // minimum duration; otherwise the frame rate is left to defaults.
                    minFrameDuration != 0L -> it.setCaptureRequestOption(CaptureRequest.SENSOR_FRAME_DURATION, targetFrameDuration)
                }

                when {
                    // Prefers continuous video focus, then auto focus; with neither available the
                    // AF mode is left unset.
                    characteristics.autoFocusModes.contains(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO) ->
                        it.setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)

                    characteristics.autoFocusModes.contains(CameraMetadata.CONTROL_AF_MODE_AUTO) ->
                        it.setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO)
                }

                when {
                    // Optical stabilization wins and explicitly disables digital stabilization;
                    // digital is requested only when optical is unavailable.
                    characteristics.opticalStabilization.contains(CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON) -> {
                        it.setCaptureRequestOption(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON)
                        it.setCaptureRequestOption(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF)
                    }

                    characteristics.digitalStabilization.contains(CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON) ->
                        it.setCaptureRequestOption(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON)
                }
            }
        return builder.build()
    }

    private suspend fun worker(scope: CoroutineScope, args: StartArgs) {
        val imageAnalysis = createImageAnalysis(args)
        // The analyzer runs on the main thread and never blocks; a full buffer drops the frame
        // instead of stalling CameraX.
        val imageChannel = Channel<ImageProxy>(Channel.BUFFERED).also { channel ->
            imageAnalysis.setAnalyzer(Dispatchers.Main.asExecutor()) { imageProxy ->
                // Frames that do not fit into the channel are released right away
                if (!channel.trySend(imageProxy).isSuccess) {
                    runCatching { imageProxy.close() }
                }
            }
        }
        try {
            // Suspends until the first display rotation is known, then keeps the latest value for
            // each frame to read.
            val relativeRotation = context.trackDisplayRotation().stateIn(scope)
            // bindToLifecycle has to run on the main thread.
            val camera = withContext(Dispatchers.Main) {
                provider.bindToLifecycle(lifecycle, characteristics.info.cameraSelector, imageAnalysis)
            }

            // The collector runs in the worker's scope, so it stops when the job is cancelled.
            cameraTorchMode.collectInScope(scope) {
                camera.cameraControl.enableTorch(it.enabled)
            }
            // Runs until the job is cancelled; nothing closes the channel before the finally
            // block.
            for (imageProxy in imageChannel) {
                val rotation = relativeRotation.value
                handleImageReceived(imageProxy, rotation)
            }
        } finally {
            // Posted rather than switched to with withContext, because a suspending call inside
            // the finally block of a cancelled coroutine would throw.
            Scheduler.runOnMainThread {
                try {
                    provider.unbind(imageAnalysis)
                } catch (e: Exception) {
                    printLogMessage(
                        LogLevel.Error,
                        "$logTag: unbind failed\n${e.message}\n${Log.getStackTraceString(e)}"
                    )
                }
            }
            releasePendingImages(imageChannel)
        }
    }

    private fun releasePendingImages(imageChannel: Channel<ImageProxy>) {
        // Closing first makes later trySend calls fail, so the analyzer closes those frames itself
        // while the queued ones are drained here.
        imageChannel.close()
        while (true) {
            val imageProxy = imageChannel.tryReceive().getOrNull() ?: break
            runCatching { imageProxy.close() }
        }
    }

    private fun handleImageReceived(imageProxy: ImageProxy, rotation: Int) {
        val cameraRotation = characteristics.info.sensorRotationDegrees
        val deviceRotation = when (cameraPosition) {
            // Front camera: sensor 270 and display 90 give (720 - 270 - 90) % 360 = 0. Starting
            // from 720 keeps the value non-negative. Back camera: sensor 90 and display 0 give
            // 270.
            CameraPosition.Front -> (720 - cameraRotation - rotation) % 360
            else -> (360 + rotation - cameraRotation) % 360
        }
        val videoFrame = VideoFrame(imageProxy, deviceRotation, deviceRotation)
        nativeFrameReceived(nativeHandle, videoFrame)
    }

    /**
     * Field equality of this data class is what lets start skip a restart.
     */
    internal data class StartArgs(val format: String, val width: Int, val height: Int, val frameInterval: Long)

    private class VideoState(
        val job: Job,
        val args: StartArgs
    )

    private external fun nativeNotifyDisconnected(nativeHandle: Long)

    private external fun nativeNotifyError(nativeHandle: Long, error: String)

    private external fun nativeFrameReceived(nativeHandle: Long, frame: VideoFrame)

    companion object : Loggable.Tag("VideoRecorder")
}
