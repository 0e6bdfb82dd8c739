/*
 * Holds the user's settings as one immutable, serializable value. A fresh instance uses metric
 * units, an empty token, a shown welcome modal and three paired sonars: a demo sonar and two Wi-Fi
 * sonars.
 */
package com.velnevel.fishhunter.core.datastore

import com.velnevel.fishhunter.data.PairedSonar
import com.velnevel.fishhunter.data.Sonar
import com.velnevel.fishhunter.data.SonarType
import com.velnevel.fishhunter.data.Units
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.toPersistentList
import kotlinx.serialization.Serializable

/**
 * When kotlinx.serialization decodes input that lacks a key, that property takes the default shown
 * here, so a stored record missing pairedSonars gets the same three sonars.
 */
@Serializable
data class UserPreferences(
    val units: Units = Units.METRIC,
    val fcmToken: String = "",
    val pairedSonars: PersistentList<PairedSonar> = listOfNotNull(
        PairedSonar(Sonar.DemoSonar()),
        PairedSonar(Sonar.WifiSonar("FishHunter 3D", SonarType.Sonar3D)),
        PairedSonar(Sonar.WifiSonar("FishHunter Pro", SonarType.Pro))
    ).toPersistentList(),
    val showWelcomeModal: Boolean = true
)
