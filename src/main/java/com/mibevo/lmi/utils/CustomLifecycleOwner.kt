/*
 * Supplies a lifecycle owner that is put in RESUMED state through Scheduler.runOnMainThread right
 * after construction.
 */
package com.mibevo.lmi.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import com.mibevo.lmi.Scheduler

internal class CustomLifecycleOwner : LifecycleOwner {
    private val lifecycleRegistry = LifecycleRegistry(this)

    init {
        // LifecycleRegistry requires main-thread state changes; before this runs, the owner stays
        // INITIALIZED.
        Scheduler.runOnMainThread {
            lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        }
    }

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry
}
