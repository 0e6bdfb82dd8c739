/*
 * Holds sonar settings and feature toggles as mutable fields of one process-wide singleton, and
 * nothing here persists them, so each value returns to the default shown whenever the process
 * restarts.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

object AppInstanceData {
    /**
     * Both depth bounds start at zero, so they describe an empty span until other code assigns
     * them.
     */
    var sonarMinDepth = 0f
    var sonarMaxDepth = 0f
    var sonarTvgIndex = 0
    var sonarRangeIndex = 2
    var sonarGainIndex = 10
    var sonarPulseWidth = 12
    var isScaleOnRightSide = false
    var isIceFishingOn = false
    var isDirectionalOn = false
    var isDepthFinderOn = false
    var isRawDataOn = false
    var isBottomDisplayOn = false
    var isBottomMappingOn = false
    var isShallowWaterOn = false
    var isSoundOn = false
    var isBottomContourOn = false
    var isBathymetricMapOn = false
    var isFishViewOn = false

    var isSaveDepthOn = false
    var isSaveLocationOn = false

    var isUsingWifiSonar = true
    var isRecordingOn = true

    var sonarVersion = 581
    var numOfTransducerRunning = 5

    var isBatteryLifeOn = true
}
