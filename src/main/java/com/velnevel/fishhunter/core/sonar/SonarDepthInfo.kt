/*
 * Immutable value holding one ping's depth, range index and weed readings.
 */
package com.velnevel.fishhunter.core.sonar

data class SonarDepthInfo(
    val depth: Float,
    val depthPosition: Int,
    val rangeIndex: Int,
    val weedHeight: Float,
    val weedType: Int
)
