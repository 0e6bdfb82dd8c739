/*
 * Pairs each way of connecting to a sonar with a filled Material icon for use in Compose.
 */
package com.velnevel.fishhunter.data

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.ui.graphics.vector.ImageVector

enum class SonarConnectivityType(val imageVector: ImageVector) {
    BLUETOOTH(imageVector = Icons.Filled.Bluetooth),
    WIFI(imageVector = Icons.Filled.Wifi),
    /**
     * The connection kind not covered by Bluetooth or Wi-Fi shows the memory chip icon.
     */
    OTHER(imageVector = Icons.Filled.Memory)
}
