package com.velnevel.fishhunter

import android.content.Context
import com.facebook.internal.FacebookInitProvider
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The device the tests and the start run on has Google Play services (robolectric.properties installs this shadow). */
@Implements(GoogleApiAvailability::class)
class PlayServicesOnDevice {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS

    companion object {
        /** What the device does at the app's start besides Application.onCreate: the manifest's init providers. */
        fun startProviders() {
            Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.velnevel.fishhunter.firebaseinitprovider")
            Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.velnevel.fishhunter.FacebookInitProvider")
        }
    }
}
