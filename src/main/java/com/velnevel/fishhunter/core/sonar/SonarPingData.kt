/*
 * Bundles one ping's two sample arrays with its depth and fish data, comparing arrays by content,
 * and adds WiFi and battery checks on the device status.
 */
package com.velnevel.fishhunter.core.sonar

/**
 * Holds the data of a single sonar ping
 */
data class SonarPingData(
    val singleIntArray: IntArray,
    val colorIntArray: IntArray,
    val sonarDepthInfo: SonarDepthInfo,
    val fishData: FishData,
) {
    /**
     * Compares the arrays element by element, because the generated data-class equals would only
     * compare IntArray references.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SonarPingData

        if (!singleIntArray.contentEquals(other.singleIntArray)) return false
        if (!colorIntArray.contentEquals(other.colorIntArray)) return false
        if (sonarDepthInfo != other.sonarDepthInfo) return false
        if (fishData != other.fishData) return false

        return true
    }

    /**
     * Matches equals by hashing the array contents, so two equal pings always hash equally.
     */
    override fun hashCode(): Int {
        var result = singleIntArray.contentHashCode()
        result = 31 * result + colorIntArray.contentHashCode()
        result = 31 * result + sonarDepthInfo.hashCode()
        result = 31 * result + fishData.hashCode()
        return result
    }
}

fun SonarDeviceStatus.isWifiSonar(): Boolean = connectionMode == ConnectionMode.WIFI

// Only WiFi sonars report a battery voltage
fun SonarDeviceStatus.isBatteryDead(): Boolean = isWifiSonar() && batteryVoltageInt <= 182
