package com.velnevel.fishhunter.core.sonar

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Small 3D vector helpers for the GL drawers, and the compass bearing between two locations.
 */
object Geometry {
    class Point(val x: Float, val y: Float, val z: Float)

    class Vector(val x: Float, val y: Float, val z: Float) {
        fun length(): Float = sqrt(x * x + y * y + z * z)
    }

    fun clamp(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)

    /**
     * The vector from `from` to `to`.
     */
    fun vectorBetween(from: Point, to: Point): Vector = Vector(to.x - from.x, to.y - from.y, to.z - from.z)

    fun crossProduct(v1: Vector, v2: Vector): Vector = Vector(
        v1.y * v2.z - v1.z * v2.y,
        v1.z * v2.x - v1.x * v2.z,
        v1.x * v2.y - v1.y * v2.x
    )

    /**
     * A zero vector stays zero.
     */
    fun normalize(vector: Vector): Vector {
        val length = vector.length()
        if (length == 0f) return vector
        return Vector(vector.x / length, vector.y / length, vector.z / length)
    }

    /**
     * Initial compass bearing in degrees (0 = north, 90 = east, 0 until 360) from the first
     * location to the second.
     */
    fun angleBetweenTwoPoints(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val deltaLambda = Math.toRadians(lng2 - lng1)
        val y = sin(deltaLambda) * cos(phi2)
        val x = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(deltaLambda)
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }
}
