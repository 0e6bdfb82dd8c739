/*
 * RxJava filter for location fixes that lets through only those whose accuracy value is no larger
 * than LocationProvider.ACCURACY_REQUIRED.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import com.velnevel.fishhunter.core.service.LocationData
import com.velnevel.fishhunter.core.service.LocationProvider
import io.reactivex.rxjava3.functions.Predicate

internal object AccurateLocationPredicate : Predicate<LocationData> {
    /**
     * A value exactly at the limit passes.
     */
    override fun test(location: LocationData): Boolean =
        location.accuracy <= LocationProvider.ACCURACY_REQUIRED
}
