/*
 * A serializable depth reading at a coordinate, with its timestamp kept as text.
 */
package com.velnevel.fishhunter.data

import java.io.Serializable

data class BathymetricData(
    val lat: Double,
    val lng: Double,
    val depthInMeters: Float,
    val timestampString: String
) : Serializable {
    /**
     * Produces one tab-separated line ending in a newline, so that consecutive records stay on
     * separate lines.
     */
    override fun toString(): String {
        return "$lat\t$lng\t$depthInMeters\t" +
                "$timestampString\n"
    }
}
