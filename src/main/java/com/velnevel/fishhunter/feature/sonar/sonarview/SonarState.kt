/*
 * Derives two flags from a SonarViewState, each true only in WIFI_LIVE mode with one particular
 * wifi type.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import com.velnevel.fishhunter.data.SonarMode
import com.velnevel.fishhunter.data.SonarWifiType

val SonarViewState.isWifi3DLive: Boolean
    get() {
        // Both checks must hold, so SONAR_3D in any other mode still yields false.
        return sonarMode == SonarMode.WIFI_LIVE
                && sonarWifiType == SonarWifiType.SONAR_3D
    }

val SonarViewState.isWifiProLive: Boolean
    get() {
        // Differs from isWifi3DLive only in the wifi type it checks.
        return sonarMode == SonarMode.WIFI_LIVE
                && sonarWifiType == SonarWifiType.PRO
    }
