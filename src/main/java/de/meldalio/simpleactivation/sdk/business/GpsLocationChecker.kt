/*
 * Reports whether the GPS location provider is on by turning provider enable and disable events
 * into ServiceCallbacks calls. setCallbacks removes any earlier listener before registering a new
 * one, so only one listener stays registered. It also reports the provider's current state
 * immediately.
 */
package de.meldalio.simpleactivation.sdk.business

import android.annotation.SuppressLint
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

class GpsLocationChecker(private val locationManager: LocationManager) : ProtocolListener {

    /**
     * Location fixes and status changes are ignored; only provider switching reaches the callback.
     */
    class GpsLocationListener(private val callback: ServiceCallbacks) : LocationListener {
        override fun onLocationChanged(location: Location?) {}

        override fun onProviderDisabled(provider: String?) {
            callback.onDisconnected()
        }

        override fun onProviderEnabled(provider: String?) {
            callback.onConnected()
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    companion object {}

    private var listener: GpsLocationListener? = null

    @SuppressLint("MissingPermission")
    override fun setCallbacks(callback: ServiceCallbacks) {
        // Register the listener with the Location Manager to receive location updates

        this.listener?.let { locationManager.removeUpdates(it) }
        val listener = GpsLocationListener(callback)
        this.listener = listener
        // Asks for updates at least 100 ms apart with no minimum distance. MissingPermission is
        // suppressed, so location permission must already be granted.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 0f, listener)

        // The listener fires only on later changes, so the present state is pushed here.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            callback.onConnected()
        } else {
            callback.onDisconnected()

        }

    }


}
