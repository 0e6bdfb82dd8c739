package com.velnevel.fishhunter.core.sonar

/**
 * How the sonar is connected. value is the offset of the status bytes (temperature, battery) in a
 * ping record: Bluetooth records have them one byte earlier than WiFi records.
 */
enum class ConnectionMode(val value: Int) {
    BLUETOOTH(0),
    WIFI(1)
}
