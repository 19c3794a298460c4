/*
 * Holds process-wide camera state: the provider VideoManager publishes and the per-facing
 * filtering switch.
 */
@file:JvmName("VideoManagerKt")

package com.mibevo.lmi.camera

import android.annotation.SuppressLint
import androidx.camera.lifecycle.ProcessCameraProvider

@SuppressLint("StaticFieldLeak")
lateinit var globalProvider: ProcessCameraProvider
var showAllSupportedCameras: Boolean = false
