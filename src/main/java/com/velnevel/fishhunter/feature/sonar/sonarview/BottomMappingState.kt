/*
 * Holds the mutable drawing state for a bottom-mapping sonar view: depth grid arrays, depth
 * extremes, zoom scale, row and weed counts, side-view orientation, colour mode, tilt and trolling
 * distance. Only trollingDistance has no default, so every construction must supply it. Because
 * the data class carries array fields, equals and hashCode are overridden so that states with
 * equal array contents compare equal and hash alike. All fields are var, so a state kept as a hash
 * key or set element must not be changed while stored.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import com.velnevel.fishhunter.data.BottomMappingColorCode
import com.velnevel.fishhunter.data.MapViewOrientation
import com.velnevel.fishhunter.data.TiltLevel

data class BottomMappingState(
    var heightGridInMeterArray: FloatArray = FloatArray(15),
    var maxDepthCoordAtEdge: FloatArray = FloatArray(3),
    var minDepthCoordWithWeedArray: FloatArray = FloatArray(6),
    var shouldRedrawBottomMapping: Boolean = true,
    var shouldShowDistanceGrid: Boolean = true,
    var shouldShowDepthGrid: Boolean = false,
    var minDepth: Float = 0f,
    var maxDepth: Float = 0f,
    var maxDepthCoord: Float = 0f,
    var minDepthCoordWithWeed: Float = 0f,
    var bottomMappingZoomOutScale: Float = 0f,
    var numOfRowToDrawForMapping: Int = 0,
    var numOfWeeds: Int = 0,
    var bottomMappingSideViewOrientation: MapViewOrientation = MapViewOrientation.FRONT,
    var colorCode: BottomMappingColorCode = BottomMappingColorCode.COLOR,
    var tiltLevel: TiltLevel = TiltLevel.FULL,
    var trollingDistance: Float,
) {
    // Arrays are compared by content rather than by reference
    override fun equals(other: Any?): Boolean {
        // Same reference is equal without checking any field.
        if (this === other) return true
        // Rejects null and any object of another class before the cast below.
        if (javaClass != other?.javaClass) return false

        // Smart cast cannot fail here because the class check above already matched.
        other as BottomMappingState

        // Fields are checked in declaration order, and the first mismatch returns false.
        if (!heightGridInMeterArray.contentEquals(other.heightGridInMeterArray)) return false
        if (!maxDepthCoordAtEdge.contentEquals(other.maxDepthCoordAtEdge)) return false
        if (!minDepthCoordWithWeedArray.contentEquals(other.minDepthCoordWithWeedArray)) return false
        if (shouldRedrawBottomMapping != other.shouldRedrawBottomMapping) return false
        if (shouldShowDistanceGrid != other.shouldShowDistanceGrid) return false
        if (shouldShowDepthGrid != other.shouldShowDepthGrid) return false
        if (minDepth != other.minDepth) return false
        if (maxDepth != other.maxDepth) return false
        if (maxDepthCoord != other.maxDepthCoord) return false
        if (minDepthCoordWithWeed != other.minDepthCoordWithWeed) return false
        if (bottomMappingZoomOutScale != other.bottomMappingZoomOutScale) return false
        if (numOfRowToDrawForMapping != other.numOfRowToDrawForMapping) return false
        if (numOfWeeds != other.numOfWeeds) return false
        if (bottomMappingSideViewOrientation != other.bottomMappingSideViewOrientation) return false
        if (colorCode != other.colorCode) return false
        if (tiltLevel != other.tiltLevel) return false
        return trollingDistance == other.trollingDistance
    }

    override fun hashCode(): Int {
        // Uses the same fields as equals, combined with the usual multiply-by-31 scheme, so two
        // freshly allocated zero-filled FloatArray(15) grids give the same hash. Int overflow
        // simply wraps.
        var result = heightGridInMeterArray.contentHashCode()
        result = 31 * result + maxDepthCoordAtEdge.contentHashCode()
        result = 31 * result + minDepthCoordWithWeedArray.contentHashCode()
        result = 31 * result + shouldRedrawBottomMapping.hashCode()
        result = 31 * result + shouldShowDistanceGrid.hashCode()
        result = 31 * result + shouldShowDepthGrid.hashCode()
        result = 31 * result + minDepth.hashCode()
        result = 31 * result + maxDepth.hashCode()
        result = 31 * result + maxDepthCoord.hashCode()
        result = 31 * result + minDepthCoordWithWeed.hashCode()
        result = 31 * result + bottomMappingZoomOutScale.hashCode()
        // Int fields are added directly as their own hash value.
        result = 31 * result + numOfRowToDrawForMapping
        result = 31 * result + numOfWeeds
        result = 31 * result + bottomMappingSideViewOrientation.hashCode()
        result = 31 * result + colorCode.hashCode()
        result = 31 * result + tiltLevel.hashCode()
        result = 31 * result + trollingDistance.hashCode()
        return result
    }
}
