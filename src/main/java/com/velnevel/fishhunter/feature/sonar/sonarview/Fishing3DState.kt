/*
 * Groups the mutable state for a 3D display: a history of sonar ping arrays, preallocated vertex
 * and depth buffers, flags, and counters. Equality and hashing are overridden so that arrays,
 * including nested ones, are compared by content together with every scalar field.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import com.velnevel.fishhunter.core.sonar.SonarPingData

// 3D Fishing
data class Fishing3DState(
    var historySonarPingDataArray: Array<Array<SonarPingData>> = Array(3) { emptyArray() },
    var positionVertexCoordsForSingleFish: Array<FloatArray> = Array(20000) { FloatArray(12) },
    var fishDepthArraysToDraw: FloatArray = FloatArray(20000),
    var shouldCaptureCurrentData: Boolean = false,
    var isStopDrawing: Boolean = false,
    var isHistorySearching: Boolean = false,
    var currentHistorySize: Int = 0,
    var historyIndex: Int = 0,
    var fishing3DMarkerValue: Float = 0f,
    var currentNumOfWeeds: Int = 0,
    var currentNumOfFishes: Int = 0
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Fishing3DState

        // contentDeepEquals descends into the inner arrays and compares each SonarPingData with
        // its own equals, whereas contentEquals would compare the rows by reference.
        if (!historySonarPingDataArray.contentDeepEquals(other.historySonarPingDataArray)) return false
        if (!positionVertexCoordsForSingleFish.contentDeepEquals(other.positionVertexCoordsForSingleFish)) return false
        if (!fishDepthArraysToDraw.contentEquals(other.fishDepthArraysToDraw)) return false
        if (shouldCaptureCurrentData != other.shouldCaptureCurrentData) return false
        if (isStopDrawing != other.isStopDrawing) return false
        if (isHistorySearching != other.isHistorySearching) return false
        if (currentHistorySize != other.currentHistorySize) return false
        if (historyIndex != other.historyIndex) return false
        if (fishing3DMarkerValue != other.fishing3DMarkerValue) return false
        if (currentNumOfWeeds != other.currentNumOfWeeds) return false
        return currentNumOfFishes == other.currentNumOfFishes
    }

    override fun hashCode(): Int {
        // The hash is deep so that it matches the deep comparison; a default instance walks 20000
        // × 12 = 240000 vertex floats plus 20000 depth floats.
        var result = historySonarPingDataArray.contentDeepHashCode()
        result = 31 * result + positionVertexCoordsForSingleFish.contentDeepHashCode()
        result = 31 * result + fishDepthArraysToDraw.contentHashCode()
        result = 31 * result + shouldCaptureCurrentData.hashCode()
        result = 31 * result + isStopDrawing.hashCode()
        result = 31 * result + isHistorySearching.hashCode()
        // Int fields are added directly because an Int is its own hash code.
        result = 31 * result + currentHistorySize
        result = 31 * result + historyIndex
        result = 31 * result + fishing3DMarkerValue.hashCode()
        result = 31 * result + currentNumOfWeeds
        result = 31 * result + currentNumOfFishes
        return result
    }
}
