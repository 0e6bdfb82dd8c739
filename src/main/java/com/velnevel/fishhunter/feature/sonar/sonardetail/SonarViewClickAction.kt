/*
 * Decides what a tap on a sonar view does. Mapping views on a non-demo sonar open mapping history.
 * Every other case opens the view in a live or demo mode chosen from the device kind.
 */
package com.velnevel.fishhunter.feature.sonar.sonardetail

import com.velnevel.fishhunter.data.PairedSonar
import com.velnevel.fishhunter.data.Sonar
import com.velnevel.fishhunter.data.SonarMode
import com.velnevel.fishhunter.data.SonarView
import com.velnevel.fishhunter.feature.sonar.mappinghistory.MappingHistoryType

internal class SonarViewClickAction(
    private val sonar: PairedSonar,
    private val view: SonarView,
    private val onMappingViewClick: (MappingHistoryType) -> Unit,
    private val onSonarViewClick: (SonarMode, SonarView) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Demo devices never reach mapping history; for example, a DemoSonar tapped on
        // BottomMapping falls through and opens BottomMapping in SonarMode.DEMO.
        if (sonar.device !is Sonar.DemoSonar && view == SonarView.BottomMapping)
            onMappingViewClick(MappingHistoryType.BOTTOM_MAPPING)
        else if (sonar.device !is Sonar.DemoSonar && view == SonarView.BathymetricMap)
            onMappingViewClick(MappingHistoryType.BATHYMETRIC_MAP)
        else onSonarViewClick(
            when (sonar.device) {
                is Sonar.BluetoothSonar -> SonarMode.BT_LIVE
                is Sonar.DemoSonar -> SonarMode.DEMO
                is Sonar.DesktopSonar, is Sonar.WifiSonar -> SonarMode.WIFI_LIVE
            },
            view
        )
    }
}
