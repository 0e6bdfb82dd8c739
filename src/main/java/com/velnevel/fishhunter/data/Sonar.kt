/*
 * Models the sonar sources the app can connect to as a closed set of kinds, each with a display
 * name and a SonarType. Bluetooth entries also hold the platform device, and the desktop entry
 * holds an IP address; the demo and desktop kinds can be built with no arguments.
 */
package com.velnevel.fishhunter.data

import android.bluetooth.BluetoothDevice
import com.velnevel.fishhunter.R
import java.util.Objects
import kotlinx.serialization.Serializable

@Serializable
sealed class Sonar {
    abstract val sonarName: String
    abstract val sonarType: SonarType

    /**
     * Unless a type is passed, a Bluetooth sonar is treated as SonarType.Military.
     */
    data class BluetoothSonar(
        override val sonarName: String,
        override val sonarType: SonarType = SonarType.Military,
        val bluetoothDevice: BluetoothDevice
    ): Sonar()

    data class WifiSonar(
        override val sonarName: String,
        override val sonarType: SonarType
    ): Sonar()

    data class DemoSonar(
        override val sonarName: String = "Demo Sonar",
        override val sonarType: SonarType = SonarType.Other(
            R.drawable.folder_open_icon,
            SonarConnectivityType.OTHER
        )
    ): Sonar()

    data class DesktopSonar(
        override val sonarName: String = "PC Sonar",
        override val sonarType: SonarType = SonarType.Other(
            R.drawable.computer_icon,
            SonarConnectivityType.WIFI
        ),
        val ip: String = "192.168.50.108"
    ): Sonar()

    /**
     * Hashes only the name and type, the same fields that equals below compares.
     */
    override fun hashCode(): Int {
        return Objects.hash(sonarName, sonarType)
    }

    override fun equals(other: Any?): Boolean {
        // Null or any non-Sonar value is never equal.
        if (other !is Sonar) return false
        return this.sonarName == other.sonarName
                && this.sonarType == other.sonarType
    }
}
