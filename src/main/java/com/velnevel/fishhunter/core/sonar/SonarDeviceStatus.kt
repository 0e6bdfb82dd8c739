/*
 * Mutable device state; defaults to WiFi mode, empty SSID, zero battery and firmware.
 */
package com.velnevel.fishhunter.core.sonar

data class SonarDeviceStatus(
    var connectionMode: ConnectionMode = ConnectionMode.WIFI,
    var ssid: String = "",
    var batteryVoltageInt: Int = 0,
    var firmwareVersion: Int = 0
)
