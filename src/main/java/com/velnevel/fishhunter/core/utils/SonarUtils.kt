/*
 * Helpers for sonar display and detection: labelling a connection, choosing ping width, finding
 * the deepest buffered ping, reading display-grid vertices and estimating weed height above the
 * bottom from one ping's samples. getMarkerValue is the only function that locks shared data.
 */
package com.velnevel.fishhunter.core.utils

import com.velnevel.fishhunter.core.sonar.Geometry
import com.velnevel.fishhunter.core.sonar.SonarData
import com.velnevel.fishhunter.core.sonar.getDepthInMeterForPosition
import com.velnevel.fishhunter.core.sonar.SonarPingData
import com.velnevel.fishhunter.data.ScreenSpeed
import com.velnevel.fishhunter.data.Sonar
import com.velnevel.fishhunter.data.SonarConnectivityType

fun Sonar.meta() = when(val sonar = this) {
    is Sonar.BluetoothSonar -> sonar.bluetoothDevice.address
    is Sonar.DesktopSonar -> sonar.ip
    is Sonar.WifiSonar -> "WiFi"
    is Sonar.DemoSonar -> "Internal"
}

fun getPingWidthForSpeed(connectivityType: SonarConnectivityType, screenSpeed: ScreenSpeed = ScreenSpeed.MEDIUM) = when (connectivityType) {
    SonarConnectivityType.BLUETOOTH -> when (screenSpeed) {
        ScreenSpeed.LOW -> 2
        ScreenSpeed.MEDIUM -> 4
        ScreenSpeed.HIGH -> 8
    }
    else -> 4
}

/**
 * Locks the ping list so it cannot change during the scan. The list must hold at least one ping,
 * because maxOf throws on an empty collection.
 */
fun getMarkerValue(sonarData: SonarData): Float = synchronized(sonarData.syncedV2SonarData) {
    sonarData
        .syncedV2SonarData
        .maxOf { v2SonarData: SonarPingData -> v2SonarData.sonarDepthInfo.depth }
        .plus(1f)
}

fun getBottomCutoffForFindFish(depthInMeters: Float, rangeInt: Int): Float {
    val offset = if (rangeInt == 0) 50 else 20
    return depthInMeters - getDepthInMeterForPosition(offset, rangeInt)
}

fun getPointCoordinates(vertices: FloatArray, row: Int, col: Int): Geometry.Point {
    val rowClamped = Geometry.clamp(row, 0, SonarConstants.GRID_HEIGHT - 1)
    val colClamped = Geometry.clamp(col, 0, SonarConstants.GRID_WIDTH - 1)
    // The vertex array is row-major with three floats per point, so row 2, column 5 starts at
    // index 615. Row and column are clamped first.
    val offset = rowClamped * SonarConstants.GRID_WIDTH * 3 + colClamped * 3
    val px = vertices[offset + 0]
    val py = vertices[offset + 1]
    val pz = vertices[offset + 2]
    return Geometry.Point(px, py, pz)
}

fun getFishThreshold(index: Int) = when (index) {
    0 -> 255
    1 -> 80
    2 -> 70
    3 -> 50
    4 -> 40
    5 -> 30
    else -> 0
}

fun getWeedBottomOffset(rangeScale: Int) = when (rangeScale) {
    0 -> 100
    1 -> 90
    2 -> 80
    3 -> 70
    else -> 0
}

/**
 * Scans upward from just above the bottom. Height is kept only when at least 20 samples exceed 40,
 * rangeScale is 0 to 2, and the deepest hit is at or below the midpoint between the shallowest hit
 * and the bottom. With the bottom at 300 and range 2, hits on 230 to 299 give 70.
 */
fun findWeedInSegment(txArray: ByteArray, depthPosition: Int, rangeScale: Int): Int {
    val weedBottomOffset = getWeedBottomOffset(rangeScale)
    val astart = depthPosition - weedBottomOffset
    if (astart <= 0) {
        return 0
    }
    val aend = depthPosition - 1
    val depthTopOffSet = depthPosition
    var depthTopIndex = depthTopOffSet
    var depthBottomIndex = -1
    var intensity = 0
    // Scan upward from just above the bottom for strong returns
    for (j in aend downTo astart) {
        if (txArray[j].toPositiveInt() > 40) {
            intensity++
            if (depthBottomIndex == -1) {
                depthBottomIndex = j
                depthTopIndex = depthBottomIndex
            } else {
                depthTopIndex = j
            }
        }
    }
    var height = 0
    if (depthBottomIndex != -1) {
        height = depthTopOffSet - depthTopIndex
        val halfHeight = height / 2
        if (depthBottomIndex < (depthTopIndex + halfHeight) || (intensity < 20 || rangeScale != 2) && (intensity < 20 || (rangeScale != 1 && rangeScale != 0))) {
            height = 0
        }
    }
    return height
}
