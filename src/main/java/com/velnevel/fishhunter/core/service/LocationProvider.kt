/*
 * Turns fused location updates from Google Play services into a shared RxJava stream of
 * LocationData. The first subscriber to observeLocation starts updates. Each reported Location
 * goes through locationCallback and setLocationData into locationRelay, and the shared Flowable
 * forwards it. When the last subscriber leaves, updates are removed. locationRelay keeps the
 * latest value across these start and stop cycles, so a later subscriber gets the last known fix
 * at once, even an old one.
 */
package com.velnevel.fishhunter.core.service

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority
import com.google.android.gms.location.SettingsClient
import com.jakewharton.rxrelay3.BehaviorRelay
import dagger.hilt.android.qualifiers.ApplicationContext
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import javax.inject.Inject
import timber.log.Timber

class LocationProvider @Inject constructor(
    @ApplicationContext context: Context
) {
    /**
     * Holds the most recent LocationData and replays it to each new subscriber of its Flowable; it
     * is never cleared, so the value survives stopLocationUpdates.
     */
    private val locationRelay: BehaviorRelay<LocationData> = BehaviorRelay.create()
    private val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)
    private val locationSettingClient: SettingsClient =
        LocationServices.getSettingsClient(context)
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            super.onLocationResult(locationResult)
            // A result may batch several fixes; each is pushed in order, so the relay ends up
            // holding the newest one.
            locationResult.locations.forEach { location ->
                setLocationData(location)
            }

        }
    }

    /**
     * High-accuracy requests aiming at every 3000 ms and never delivered faster than every 1500
     * ms, with a 0 m distance filter so fixes still arrive while the device stands still.
     */
    private val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, LOCATION_UPDATE_INTERVAL)
        .setMinUpdateIntervalMillis(LOCATION_UPDATE_FASTEST_INTERVAL)
        .setMinUpdateDistanceMeters(MIN_DISTANCE_REQUIRED_METERS)
        .build()

    // Location updates run only while someone is subscribed
    val observeLocation: Flowable<LocationData> =
        locationRelay.toFlowable(BackpressureStrategy.MISSING)
            .doOnSubscribe { startLocationUpdates() }
            .doFinally { stopLocationUpdates() }
            .replay(1)
            .refCount()

    private val locationManager =  context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Read once at construction: true when either the network or the GPS provider is enabled, and
     * later toggles in system settings are not reflected.
     */
    val isGpsEnabled: Boolean = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

    /**
     * Asks the settings client whether device settings satisfy locationRequest; the outcome is
     * only logged and nothing is returned or changed.
     */
    private fun checkLocationSetting()
    {
        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)

        val task = locationSettingClient.checkLocationSettings(builder.build())
        task.addOnSuccessListener {
            Timber.d("FH: location isLocationUsable ${it.locationSettingsStates?.isLocationUsable}")
            Timber.d("FH: location isNetworkLocationUsable ${it.locationSettingsStates?.isNetworkLocationUsable}")
        }

        task.addOnFailureListener { exception ->
            Timber.e(exception)
        }
    }

    private fun startLocationUpdates()
    {
        // Callbacks are delivered on the looper of the thread that makes the first subscription.
        fusedLocationClient.requestLocationUpdates(locationRequest,locationCallback, Looper.myLooper())
    }

    private fun stopLocationUpdates()
    {
        Timber.d("FH: location removed")
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    private fun setLocationData(location:Location?)
    {
        location?.let {
            Timber.d("FH: location receiving  ${location.latitude}, ${location.longitude}, ${location.accuracy}, ${location.provider}")
            // Latitude and longitude are converted with Double.toString, while accuracy stays a
            // Float in meters as reported by Location.
            locationRelay.accept(LocationData(location.latitude.toString(),location.longitude.toString(),location.accuracy))
        }
    }

    companion object
    {
        private const val LOCATION_UPDATE_INTERVAL = 3000L
        private const val LOCATION_UPDATE_FASTEST_INTERVAL = 1500L
        private const val MIN_DISTANCE_REQUIRED_METERS = 0F
        // Public accuracy threshold in meters; nothing in this class applies it.
        const val ACCURACY_REQUIRED = 300F
    }
}
