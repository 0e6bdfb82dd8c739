/*
 * Adds the Wi-Fi type to a sonar-view click, so callers pass only the mode and view while the
 * outer handler receives all three values.
 */
package com.velnevel.fishhunter.feature.sonar.sonardetail

import com.velnevel.fishhunter.data.PairedSonar
import com.velnevel.fishhunter.data.SonarMode
import com.velnevel.fishhunter.data.SonarType
import com.velnevel.fishhunter.data.SonarView
import com.velnevel.fishhunter.data.SonarWifiType

internal class SonarViewClick(
    private val onSonarViewClick: (SonarMode, SonarView, SonarWifiType) -> Unit,
    private val sonar: PairedSonar
) : (SonarMode, SonarView) -> Unit {
    override fun invoke(
        sonarMode: SonarMode,
        sonarView: SonarView
    ) {
        // A Pro sonar maps to PRO; any other type falls back to SONAR_3D.
        onSonarViewClick(
            sonarMode,
            sonarView,
            if (sonar.device.sonarType == SonarType.Pro) SonarWifiType.PRO
            else SonarWifiType.SONAR_3D
        )
    }
}
