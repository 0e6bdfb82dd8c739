/*
 * Exposes the units setting as a flow: each collect call collects the preferences flow anew and,
 * through UnitsMappingCollector, re-emits each preference's units value.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import com.velnevel.fishhunter.core.datastore.UserPreferences
import com.velnevel.fishhunter.data.Units
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UnitsMappedFlow(
    private val upstream: Flow<UserPreferences>,
) : Flow<Units> {
    override suspend fun collect(collector: FlowCollector<Units>) {
        upstream.collect(
            UnitsMappingCollector(collector)
        )
    }
}
