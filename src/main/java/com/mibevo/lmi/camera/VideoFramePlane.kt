/*
 * Holds a plane's buffer together with the row and pixel strides needed to locate pixels in it.
 */
package com.mibevo.lmi.camera

import androidx.camera.core.ImageProxy
import java.nio.ByteBuffer

class VideoFramePlane(plane: ImageProxy.PlaneProxy) {
    val buffer: ByteBuffer = plane.buffer
    val rowStride = plane.rowStride
    val pixelStride = plane.pixelStride
}
