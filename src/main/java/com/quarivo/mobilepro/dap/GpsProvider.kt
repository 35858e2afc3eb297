/*
 * Reports where the device is as a GpsLocationResult, using only last known fixes and never
 * requesting a new one.
 */
package com.quarivo.mobilepro.dap

import android.app.Application
import android.content.Context
import android.location.LocationManager

/** Where the device is, when a record is saved. */
sealed class GpsLocationResult {
    data class Located(val latitude: Double, val longitude: Double) : GpsLocationResult()
    object NotAvailable : GpsLocationResult()
}

/** The device's last known position, from Android's LocationManager. */
class GpsProvider(private val application: Application) {

    fun getLocation(): GpsLocationResult {
        val manager = application.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val location = try {
            // The GPS fix is preferred, and the network provider is asked only when GPS has none.
            manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        } catch (e: SecurityException) {
            // A denied location permission counts as no position.
            null
        }
        return location?.let { GpsLocationResult.Located(it.latitude, it.longitude) } ?: GpsLocationResult.NotAvailable
    }
}
