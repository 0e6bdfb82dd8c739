/*
 * Holds one snapshot of the sonar screen: the demo-data flag, view, mode, Wi-Fi type, sonar data
 * array and latest single ping. Equals and hashCode are overridden because a data class's
 * generated versions would compare the array by reference.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import com.velnevel.fishhunter.core.sonar.SinglePingData
import com.velnevel.fishhunter.core.sonar.SonarData
import com.velnevel.fishhunter.data.SonarMode
import com.velnevel.fishhunter.data.SonarView
import com.velnevel.fishhunter.data.SonarWifiType

data class SonarViewState(
    val shouldReceivingDemoData: Boolean,
    val sonarView: SonarView,
    val sonarMode: SonarMode,
    val sonarWifiType: SonarWifiType,
    val sonarDataArray: Array<SonarData>,
    val singlePingData: SinglePingData
) {
    // The array is compared and hashed by content.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SonarViewState

        if (shouldReceivingDemoData != other.shouldReceivingDemoData) return false
        if (sonarView != other.sonarView) return false
        if (sonarMode != other.sonarMode) return false
        if (sonarWifiType != other.sonarWifiType) return false
        // Arrays of the same length with equal elements in the same order match, even when they
        // are distinct objects.
        if (!sonarDataArray.contentEquals(other.sonarDataArray)) return false
        if (singlePingData != other.singlePingData) return false

        return true
    }

    override fun hashCode(): Int {
        // Each field is folded in with multiplier 31, covering the same fields as equals, so equal
        // states always give equal hashes.
        var result = shouldReceivingDemoData.hashCode()
        result = 31 * result + sonarView.hashCode()
        result = 31 * result + sonarMode.hashCode()
        result = 31 * result + sonarWifiType.hashCode()
        result = 31 * result + sonarDataArray.contentHashCode()
        result = 31 * result + singlePingData.hashCode()
        return result
    }
}
