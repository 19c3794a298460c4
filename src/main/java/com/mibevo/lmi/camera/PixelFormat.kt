/*
 * Translates between four-letter pixel format names and android ImageFormat constants through one
 * shared table used in both directions.
 */
package com.mibevo.lmi.camera

import android.graphics.ImageFormat

private val pixelFormatMap = mapOf(
    "JPEG" to ImageFormat.JPEG,
    "NV16" to ImageFormat.NV16,
    "NV21" to ImageFormat.NV21,
    "YUY2" to ImageFormat.YUY2,
    "YV12" to ImageFormat.YV12,
    "I420" to ImageFormat.YUV_420_888,
    "I422" to ImageFormat.YUV_422_888,
    "I444" to ImageFormat.YUV_444_888,
    "PRGB" to ImageFormat.FLEX_RGB_888,
    "PRGA" to ImageFormat.FLEX_RGBA_8888,
)

/**
 * Any name not in the table, including an empty one, becomes YUV_420_888.
 */
fun pixelFormatFromString(format: String): Int = pixelFormatMap.getOrElse(format) { ImageFormat.YUV_420_888 }

/**
 * Reverse lookup scans the table; a format with no entry yields null.
 */
fun pixelFormatToString(format: Int): String? = pixelFormatMap.filterValues { it == format }.keys.firstOrNull()
