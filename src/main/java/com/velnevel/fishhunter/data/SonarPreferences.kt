/*
 * Groups view and config preferences into one kotlinx-serializable object; defaults let
 * SonarPreferences() build a complete default instance.
 */
package com.velnevel.fishhunter.data

import kotlinx.serialization.Serializable

@Serializable
data class SonarPreferences(
    val viewPreference: SonarViewPreference = SonarViewPreference(),
    val configPreference: SonarConfigPreference = SonarConfigPreference()
)
