/*
 * Per-view display settings; the defaults let kotlinx.serialization decode data that lacks any
 * field.
 */
package com.velnevel.fishhunter.data

import kotlinx.serialization.Serializable

@Serializable
data class SonarViewPreference(
    val scaleDirection: ScaleDirection = ScaleDirection.LEFT,
    val fishingView: FishingView = FishingView.RAW_DATA,
    val playSound: Boolean = true,
    val recordData: Boolean = true,
)
