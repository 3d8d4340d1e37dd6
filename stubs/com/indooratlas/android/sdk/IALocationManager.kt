// Stand-in of the IndoorAtlas Android SDK, which no registry here serves: only the members this library
// calls. It takes fixes from Android's LocationManager (GPS provider) and hands each one on as an IALocation.
package com.indooratlas.android.sdk

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

class IALocationManager private constructor(private val context: Context) {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private val forwarders = mutableMapOf<IALocationListener, LocationListener>()

    companion object {
        @JvmStatic
        fun create(context: Context) = IALocationManager(context)
    }

    /** As on a device, throws SecurityException without fine location permission. */
    fun requestLocationUpdates(request: IALocationRequest, listener: IALocationListener) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("ACCESS_FINE_LOCATION is not granted")
        }
        val forwarder = LocationListener { listener.onLocationChanged(IALocation(it.latitude, it.longitude)) }
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, forwarder, Looper.getMainLooper())
        forwarders.put(listener, forwarder)?.let { locationManager.removeUpdates(it) }
    }

    fun removeLocationUpdates(listener: IALocationListener) {
        forwarders.remove(listener)?.let { locationManager.removeUpdates(it) }
    }
}

class IALocationRequest private constructor() {
    companion object {
        @JvmStatic
        fun create() = IALocationRequest()
    }
}

interface IALocationListener {
    fun onLocationChanged(location: IALocation)
}

class IALocation(val latitude: Double, val longitude: Double)
