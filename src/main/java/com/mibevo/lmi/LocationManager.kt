/*
 * Keeps the latest position reported by the platform location service in a cached field that the
 * getters read. startUpdates must succeed, with coarse location permission granted and a suitable
 * enabled provider, before any getter returns something other than 0.0. stopUpdates unregisters
 * the same listener instance that startUpdates registered.
 */
package com.mibevo.lmi

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.content.Context
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.os.Bundle
import android.util.Log

class LocationManager(context: Context) {
    companion object {
        private const val TAG = "LocationManager"
    }

    private val appContext = context.applicationContext
    private val locationManager =
        appContext.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
    /**
     * Written only by the listener; stays null until the first update arrives.
     */
    private var location: Location? = null
    private val locationListener = LocationListener()

    init {
        Log.d(TAG, "Constructing location manager")
        Log.d(TAG, "Finished constructing location manager")
    }

    private inner class LocationListener : android.location.LocationListener {
        override fun onLocationChanged(location: Location) {
            Log.d(TAG, "Location update: latitude = ${location.latitude}, longitude = ${location.longitude}, altitude = ${location.altitude}")

            // The qualified this is required because the parameter shadows the field.
            this@LocationManager.location = location
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    fun getAltitude(): Double {
        // Returns 0.0 before any fix, which a caller cannot tell apart from a real zero
        // coordinate; latitude and longitude behave the same.
        val location = this.location ?: return 0.0

        return location.altitude
    }

    fun getLatitude(): Double {
        val location = this.location ?: return 0.0

        return location.latitude
    }

    fun getLongitude(): Double {
        val location = this.location ?: return 0.0

        return location.longitude
    }

    fun startUpdates() {
        Log.d(TAG, "Starting location manager updates")

        // Without permission it returns quietly, no updates are requested and location stays null.
        if (appContext.checkSelfPermission(ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "No coarse permission")
            return
        }

        val criteria = Criteria().apply {
            accuracy = Criteria.ACCURACY_COARSE
            isAltitudeRequired = false
            isBearingRequired = false
            isCostAllowed = true
            powerRequirement = Criteria.POWER_LOW
        }
        // With enabledOnly set to true, only an enabled provider that fits the coarse, low-power
        // criteria is returned; null means none fits.
        val provider = locationManager.getBestProvider(criteria, true) ?: run {
            Log.e(TAG, "No provider")
            return
        }
        Log.d(TAG, "Best provider: $provider")

        // minTime 0 and minDistance 0 ask for every update; with a null Looper, callbacks run on
        // the calling thread's Looper.
        locationManager.requestLocationUpdates(provider, 0, 0f, locationListener, null)
    }

    fun stopUpdates() {
        locationManager.removeUpdates(locationListener)
    }
}
