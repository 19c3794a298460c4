/*
 * Runs work on the Android main thread, either posted or waited for, and lets native code run a
 * callback on the main thread or on a fresh thread while blocking until it finishes.
 */
package com.mibevo.lmi

import android.os.Handler
import android.os.Looper
import java.util.concurrent.FutureTask
import kotlin.concurrent.thread

object Scheduler {
    private external fun onThreadCallback(function: Long, userData: Long)

    @Suppress("unused")
    private fun runOnThreadBlockingNative(mode: Int, function: Long, userData: Long) = when (mode) {
        0 -> {
            // Run on main thread
            runOnMainThreadBlocking {
                onThreadCallback(function, userData)
            }
        }

        1 -> {
            // Run on a new thread
            thread {
                onThreadCallback(function, userData)
            }.join()
        }

        else -> {}
    }

    val handler = Handler(Looper.getMainLooper())

    fun runOnMainThread(runnable: Runnable) {
        if (handler.looper.isCurrentThread) {
            runnable.run()
        } else {
            handler.post(runnable)
        }
    }

    fun <T> runOnMainThreadBlocking(block: () -> T): T {
        // Runs inline on the main thread, because posting and then waiting there would deadlock.
        if (handler.looper.isCurrentThread) {
            return block()
        } else {
            val futureTask = FutureTask(block)
            handler.post(futureTask)
            // Blocks until the main looper runs the task; an exception thrown by block is rethrown
            // wrapped in ExecutionException.
            return futureTask.get()
        }
    }
}
