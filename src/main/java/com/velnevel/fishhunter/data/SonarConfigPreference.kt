/*
 * Holds sonar settings as a serializable value; because every field has a default, stored data
 * that lacks a field decodes to these defaults.
 */
package com.velnevel.fishhunter.data

import kotlinx.serialization.Serializable

@Serializable
data class SonarConfigPreference(
    val screenSpeed: ScreenSpeed = ScreenSpeed.MEDIUM,
    val rangeIndex: Int = 0,
    val isShallowWater: Boolean = false,
    val gainLevel: GainLevel = GainLevel.LOW,
    val powerIndex: Int = 3,
    val surfaceFilter: Int = 0,
    val fishSensitivity: Int = 0
)
