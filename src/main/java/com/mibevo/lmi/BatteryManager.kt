/*
 * Reads battery charge and plug state from the Intent that ReceiverRegistrar.registerReceiver
 * returns for ACTION_BATTERY_CHANGED. The Intent is fetched once, at construction, and each getter
 * reads from it.
 */
package com.mibevo.lmi

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import compat.receiver.ReceiverRegistrar
import android.os.BatteryManager as AndroidBatteryManager

class BatteryManager(context: Context, private val nativePtr: Long) {
    companion object {
        private const val LMI_BATTERYSTATE_Inactive = 0
        private const val LMI_BATTERYSTATE_Active = 1
        private const val LMI_BATTERYSTATE_Unknown = 2

        private const val TAG = "BatteryManager"
    }

    /**
     * Held for the object's lifetime and never refreshed, so every getter reports values from the
     * moment of construction; null makes all getters fall back.
     */
    private val batteryStatus: Intent? = ReceiverRegistrar.registerReceiver(
        context,
        null,
        IntentFilter(Intent.ACTION_BATTERY_CHANGED)
    )

    fun getLevel(): Double {
        Log.d(TAG, "getLevel")

        // -1.0 marks "no battery data"; a real charge fraction is never negative.
        if (batteryStatus == null) {
            return -1.0
        }

        val level: Int = batteryStatus.getIntExtra(AndroidBatteryManager.EXTRA_LEVEL, -1)
        val scale: Int = batteryStatus.getIntExtra(AndroidBatteryManager.EXTRA_SCALE, -1)

        // Fraction of full charge, e.g. level 45 with scale 100 gives 0.45.
        return level / scale.toDouble()
    }

    fun getState(): Int {
        Log.d(TAG, "getState")

        // Active while running on battery, inactive while plugged in
        return when (batteryStatus?.let {
            // EXTRA_PLUGGED of 0 means no power source is attached; when batteryStatus is null the
            // let yields null, which selects Unknown.
            batteryStatus.getIntExtra(AndroidBatteryManager.EXTRA_PLUGGED, -1) == 0
        }) {
            true -> LMI_BATTERYSTATE_Active
            false -> LMI_BATTERYSTATE_Inactive
            null -> LMI_BATTERYSTATE_Unknown
        }
    }

    fun isMonitoringEnabled(): Boolean {
        Log.d(TAG, "isMonitoringEnabled")

        return batteryStatus != null
    }
}
