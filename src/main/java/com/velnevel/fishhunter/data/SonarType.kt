/*
 * Describes each supported sonar model: its picture, how the app connects to it, and which sonar
 * views it offers. Military, Pro and Sonar3D are fixed singletons. Other takes its image and
 * connection type at runtime and offers the same six views as Sonar3D.
 */
package com.velnevel.fishhunter.data

import com.velnevel.fishhunter.R
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
sealed class SonarType(
    val imageRes: Int,
    @Contextual val connectivityType: SonarConnectivityType,
    val availableViews: PersistentList<SonarView>,
) {
    companion object

    /**
     * Bluetooth model that offers only the two basic views.
     */
    object Military : SonarType(
        imageRes = R.drawable.fishhunter_military,
        SonarConnectivityType.BLUETOOTH,
        availableViews = persistentListOf(
            SonarView.Fishing,
            SonarView.IceFishing,
        )
    )

    /**
     * Wi-Fi model that adds the bathymetric map to the basic views.
     */
    object Pro : SonarType(
        imageRes = R.drawable.fishhunter_pro,
        SonarConnectivityType.WIFI,
        availableViews = persistentListOf(
            SonarView.Fishing,
            SonarView.IceFishing,
            SonarView.BathymetricMap,
        )
    )

    object Sonar3D : SonarType(
        imageRes = R.drawable.fishhunter_3d,
        SonarConnectivityType.WIFI,
        availableViews = persistentListOf(
            SonarView.Fishing,
            SonarView.IceFishing,
            SonarView.Fishing3D,
            SonarView.DirectionalCasting,
            SonarView.BathymetricMap,
            SonarView.BottomMapping,
        )
    )

    data class Other(
        val imageId: Int,
        val type: SonarConnectivityType,
    ) : SonarType(
        imageRes = imageId,
        type,
        availableViews = persistentListOf(
            SonarView.Fishing,
            SonarView.IceFishing,
            SonarView.Fishing3D,
            SonarView.DirectionalCasting,
            SonarView.BathymetricMap,
            SonarView.BottomMapping,
        )
    )
}
