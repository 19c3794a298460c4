/*
 * Describes one video mode: frame size, format name and an allowed frame interval range in
 * nanoseconds.
 */
package com.mibevo.lmi.camera

data class VideoCapability(
    val width: Int,
    val height: Int,
    val format: String,
    val minFrameInterval: Long,
    val maxFrameInterval: Long
) {
    /**
     * Renders, for example, "I420-1920x1080@[33333333-66666666]".
     */
    override fun toString() = "$format-${width}x$height@[$minFrameInterval-$maxFrameInterval]"
}
