package com.quarivo.mobilepro.dap

/** Where the device is, when a record is saved. */
sealed class GpsLocationResult {
    data class Located(val latitude: Double, val longitude: Double) : GpsLocationResult()
    object NotAvailable : GpsLocationResult()
}

/** The device's position, from Android's LocationManager. */
class GpsProvider {

    fun getLocation(): GpsLocationResult = TODO("#8")
}
