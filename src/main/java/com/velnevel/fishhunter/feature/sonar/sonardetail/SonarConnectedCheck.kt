/*
 * Reports whether this paired sonar is the one currently connected, by matching its type against
 * the shared connection state each time it is invoked.
 */
package com.velnevel.fishhunter.feature.sonar.sonardetail

import androidx.compose.runtime.State
import com.velnevel.fishhunter.core.utils.ConnectionState
import com.velnevel.fishhunter.data.PairedSonar
import com.velnevel.fishhunter.data.SonarType

internal class SonarConnectedCheck(
    private val sonar: PairedSonar,
    private val connectionState: State<ConnectionState>
) : () -> Boolean {
    /**
     * Any sonar type other than Pro or Sonar3D gives false, whatever the connection state holds.
     */
    override fun invoke() =
        when (sonar.device.sonarType) {
            SonarType.Pro -> connectionState.value == ConnectionState.ConnectedPro
            SonarType.Sonar3D -> connectionState.value == ConnectionState.Connected3D
            else -> false
        }
}
