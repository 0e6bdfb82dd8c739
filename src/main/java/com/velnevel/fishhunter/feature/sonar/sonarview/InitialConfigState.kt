/*
 * Immutable record of auto-range and shallow-water flags, a range value and a power-setting index,
 * serializable with kotlinx.serialization.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import kotlinx.serialization.Serializable

@Serializable
data class InitialConfigState(
    val isAutoRange: Boolean,
    val isShallowWater: Boolean,
    val rangeInt: Int,
    val powerSettingIndex: Int  // Index of power setting
)
