/*
 * Adapts a mapping-history click into the caller's two-argument handler by adding the Wi-Fi type
 * taken from the paired sonar's type.
 */
package com.velnevel.fishhunter.feature.sonar.sonardetail

import com.velnevel.fishhunter.data.PairedSonar
import com.velnevel.fishhunter.data.SonarType
import com.velnevel.fishhunter.data.SonarWifiType
import com.velnevel.fishhunter.feature.sonar.mappinghistory.MappingHistoryType

internal class MappingViewClick(
    private val onMappingViewClick: (SonarWifiType, MappingHistoryType) -> Unit,
    private val sonar: PairedSonar
) : (MappingHistoryType) -> Unit {
    override fun invoke(type: MappingHistoryType) {
        // Only SonarType.Pro yields PRO; every other sonar type, not just Sonar3D, is reported as
        // SONAR_3D.
        onMappingViewClick(
            if (sonar.device.sonarType == SonarType.Pro) SonarWifiType.PRO
            else SonarWifiType.SONAR_3D,
            type
        )
    }
}
