/*
 * Holds one immutable set of sonar settings, from drawing and range flags through gain, pulse,
 * threshold and power levels to bottom-mapping display choices, each with its own default value.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import com.velnevel.fishhunter.data.BottomMappingColorCode
import com.velnevel.fishhunter.data.Fishing3dColorCode
import com.velnevel.fishhunter.data.MapViewOrientation
import com.velnevel.fishhunter.data.TiltLevel

/**
 * As a data class it changes through copy(), compares equal only when every field matches, and a
 * no-argument instance starts with auto range on, both depth limits at 0f and the enum choices at
 * COLOR, FULL and FRONT.
 */
data class SonarConfigData(
    val startDrawing: Boolean = false,
    val isAutoRange: Boolean = true,
    val isShallowWater: Boolean = false,
    val pingWidth: Int = 4,
    val rangeInt: Int = 0,
    val pulseWidthInt: Int = 10,
    val gainInt: Int = 10,
    val tvgInt: Int = 10,
    val fishThreshold: Int = 10,
    val surfaceReverb: Float = 0f,
    val powerIndex: Int = 10,
    val modeInt: Int = 1,
    val activeTransducer: Int = 0,
    val directionalFrontPosition: Int = 0,
    val bottomMappingDistanceInMeters: Float = 0f,
    val fishing3dColorCode: Fishing3dColorCode = Fishing3dColorCode.COLOR,
    val bottomMappingShowDistanceGrid: Boolean = true,
    val bottomMappingShowDepthGrid: Boolean = false,
    val bottomMappingColorCode: BottomMappingColorCode = BottomMappingColorCode.COLOR,
    val bottomMappingTiltLevel: TiltLevel = TiltLevel.FULL,
    val bottomMappingViewOrientation: MapViewOrientation = MapViewOrientation.FRONT,
    val minDepth: Float = 0f,
    val maxDepth: Float = 0f
)
