/*
 * Groups a timestamp, a distance, a pair of depths and a location that may be null.
 */
package com.velnevel.fishhunter.data

import com.google.android.gms.maps.model.LatLng

data class BottomMapInfo(
    val timestampString: String,
    val distance: Float,
    val minMaxDepth: Pair<Float, Float>,
    val location: LatLng?
)
