/*
 * Lets a collector of Units receive UserPreferences by sending only the units field of each value
 * downstream; repeated values are not filtered out.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import com.velnevel.fishhunter.core.datastore.UserPreferences
import com.velnevel.fishhunter.data.Units
import kotlinx.coroutines.flow.FlowCollector

class UnitsMappingCollector(
    private val collector: FlowCollector<Units>,
) : FlowCollector<UserPreferences> {
    override suspend fun emit(value: UserPreferences) {
        collector.emit(value.units)
    }
}
