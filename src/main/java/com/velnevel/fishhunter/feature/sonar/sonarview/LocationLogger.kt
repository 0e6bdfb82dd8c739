/*
 * Logs each location's latitude and longitude at debug level through Timber, as an RxJava function
 * returning Unit.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import com.velnevel.fishhunter.core.service.LocationData
import io.reactivex.rxjava3.functions.Function
import timber.log.Timber

internal object LocationLogger : Function<LocationData, Unit> {
    override fun apply(location: LocationData) {
        Timber.d("FH: location ${location.lat} ${location.lng}")
    }
}
