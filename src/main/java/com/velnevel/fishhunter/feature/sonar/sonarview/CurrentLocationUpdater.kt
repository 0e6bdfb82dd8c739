/*
 * Stores each received fix on the view model as a LatLng in Double precision, with no accuracy
 * check.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import com.velnevel.fishhunter.core.service.LocationData
import com.google.android.gms.maps.model.LatLng
import io.reactivex.rxjava3.functions.Consumer

internal class CurrentLocationUpdater(
    private val viewModel: SonarViewViewModel,
) : Consumer<LocationData> {
    override fun accept(location: LocationData) {
        viewModel.currentLocation = LatLng(
            location.lat.toDouble(),
            location.lng.toDouble(),
        )
    }
}
