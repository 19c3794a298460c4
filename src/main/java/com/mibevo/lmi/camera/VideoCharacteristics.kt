/*
 * Reads Camera2 characteristics for a CameraX camera and turns its stream configuration into a
 * lazy sequence of VideoCapability entries. The optional characteristics are read once at
 * construction with fallbacks when absent. The stream configuration map is required, so
 * construction throws if it is missing. iterateVideoCapabilities takes each YUV_420_888 output
 * size that has no stall and pairs it with every auto-exposure FPS range, turning frame rates into
 * nanosecond frame intervals clamped to the size's minimum frame duration.
 */
package com.mibevo.lmi.camera

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES
import android.hardware.camera2.CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES
import android.hardware.camera2.CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES
import android.hardware.camera2.CameraCharacteristics.FLASH_INFO_AVAILABLE
import android.hardware.camera2.CameraCharacteristics.LENS_FACING
import android.hardware.camera2.CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION
import android.hardware.camera2.CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES
import android.hardware.camera2.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
import android.hardware.camera2.CameraCharacteristics.SENSOR_ORIENTATION
import android.hardware.camera2.CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MONOCHROME
import android.os.Build
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.CameraInfo
import com.mibevo.lmi.utils.orEmpty
import java.util.concurrent.TimeUnit.SECONDS

class VideoCharacteristics(val info: CameraInfo) {
    /**
     * Must stay above the other properties, because get and getOrNull read it while they
     * initialise.
     */
    val camera2Info = Camera2CameraInfo.from(info)
    /**
     * Throws IllegalStateException naming the key if the camera reports no configuration map.
     */
    val configMap = get(SCALER_STREAM_CONFIGURATION_MAP)
    val lensFacing = getOrNull(LENS_FACING) ?: 0
    val flashAvailable = getOrNull(FLASH_INFO_AVAILABLE) ?: false
    val sensorOrientation = getOrNull(SENSOR_ORIENTATION) ?: 0
    val autoFocusModes = getOrNull(CONTROL_AF_AVAILABLE_MODES).orEmpty()
    val autoExposureFpsRanges = getOrNull(CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES) ?: arrayOf()
    val opticalStabilization = getOrNull(LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION).orEmpty()
    val digitalStabilization = getOrNull(CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES).orEmpty()

    /**
     * Fails with the key's name when the characteristic is absent; getOrNull below returns null
     * instead, and the properties supply their own defaults.
     */
    private fun <T> get(key: CameraCharacteristics.Key<T>) = camera2Info.getCameraCharacteristic(key)
        ?: error("${key.name} missing")

    private fun <T> getOrNull(key: CameraCharacteristics.Key<T>) = camera2Info.getCameraCharacteristic(key)

    /**
     * Recomputed on every access; on API 28 and above it throws if the capabilities key is absent.
     */
    val hasMonochromeCapability get() =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            false
        else
            get(REQUEST_AVAILABLE_CAPABILITIES).orEmpty().contains(REQUEST_AVAILABLE_CAPABILITIES_MONOCHROME)

    /**
     * Nothing is queried until the sequence is consumed, and each call starts a fresh walk over
     * the map.
     */
    fun iterateVideoCapabilities() = sequence {
        for (format in configMap.outputFormats.orEmpty()) {
            // Only YUV_420_888 passes, so every yielded capability carries the name I420.
            if (format != ImageFormat.YUV_420_888)
                continue
            val formatName = pixelFormatToString(format) ?: continue
            for (size in configMap.getOutputSizes(format).orEmpty()) {
                // Sizes with a non-zero stall duration between frames are dropped.
                if (configMap.getOutputStallDuration(format, size) > 0)
                    continue
                val minFrame = configMap.getOutputMinFrameDuration(format, size)
                for (range in autoExposureFpsRanges) {
                    // Frame intervals in nanoseconds, clamped to the sensor's minimum frame duration
                    var minInterval = SECONDS.toNanos(1) / range.upper.toLong()
                    var maxInterval = SECONDS.toNanos(1) / range.lower.toLong()
                    // Clamping applies only when a positive minimum frame duration is reported.
                    if (minFrame > 0) {
                        // With minFrame 50,000,000, the range [30,60] is dropped (max 33,333,333),
                        // while [15,30] becomes 50,000,000–66,666,666.
                        if (maxInterval < minFrame)
                            continue
                        if (minInterval < minFrame)
                            minInterval = minFrame
                    }
                    yield(VideoCapability(size.width, size.height, formatName, minInterval, maxInterval))
                }
            }
        }
    }
}
