/*
 * Wraps a CameraX ImageProxy with orientation values, a format name and per-plane views built once
 * at construction, while width, height and timestamp are read from the proxy on each access.
 */
package com.mibevo.lmi.camera

import androidx.camera.core.ImageProxy

class VideoFrame(
    val imageProxy: ImageProxy,
    val orientation: Int,
    val orientationRelativeToInterface: Int
) {
    val mirrored = false
    /**
     * Null when the proxy's format has no name in the table.
     */
    val format = pixelFormatToString(imageProxy.format)
    val planes = imageProxy.planes.map(::VideoFramePlane).toTypedArray()

    val height get() = imageProxy.height
    val timestamp get() = imageProxy.imageInfo.timestamp
    val width get() = imageProxy.width

    /**
     * Any exception thrown by close is swallowed.
     */
    fun release() { runCatching { imageProxy.close() } }
}
