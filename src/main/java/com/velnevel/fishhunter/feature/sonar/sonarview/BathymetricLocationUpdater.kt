/*
 * Turns an accurate location notification into a new BathymetricData record on the view model,
 * pairing the fix with the depth and timestamp of the current single ping.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import com.velnevel.fishhunter.core.service.LocationData
import com.velnevel.fishhunter.core.service.LocationProvider
import com.velnevel.fishhunter.data.BathymetricData
import io.reactivex.rxjava3.core.Notification
import io.reactivex.rxjava3.functions.Consumer

internal class BathymetricLocationUpdater(
    private val viewModel: SonarViewViewModel,
) : Consumer<Notification<LocationData>> {
    override fun accept(locationNotification: Notification<LocationData>) {
        // Notifications without a value, such as completion or error, are ignored.
        val location = locationNotification.value ?: return
        // Same limit as AccurateLocationPredicate.
        if (location.accuracy > LocationProvider.ACCURACY_REQUIRED) {
            return
        }

        // Depth comes from whatever ping is in the state when the fix arrives.
        viewModel.bathymetricData = BathymetricData(
            location.lat.toDouble(),
            location.lng.toDouble(),
            viewModel.sonarViewState.singlePingData.depthInMeters,
            viewModel.sonarViewState.singlePingData.timestamp
        )
    }
}
