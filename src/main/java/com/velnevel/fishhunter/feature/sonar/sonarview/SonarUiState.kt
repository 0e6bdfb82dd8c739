/*
 * Groups a scale factor, top offset and unit system, which default to 1.0, 0 and METRIC.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import com.velnevel.fishhunter.data.Units

data class SonarUiState(
    val scaleFactor: Float = 1.0F,
    val topOffset: Float = 0F,
    val units: Units = Units.METRIC
)
