/*
 * Pairs a Sonar device with its preferences for each SonarView, in a form kotlinx.serialization
 * can save and restore.
 */
package com.velnevel.fishhunter.data

import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.serialization.Serializable

/**
 * The view map defaults to empty, so a pairing can be created from the device alone.
 */
@Serializable
data class PairedSonar(
    val device: Sonar,
    val sonarViewConfigMap: PersistentMap<SonarView, SonarPreferences> = persistentMapOf()
)
