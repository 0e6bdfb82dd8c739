/*
 * Summarizes one mapping session; every field except the name is optional and defaults to null.
 */
package com.velnevel.fishhunter.feature.sonar.mappinghistory

import com.google.android.gms.maps.model.LatLng

data class MappingHistoryItem(
    val sessionName: String,
    val distance: Float? = null,
    val minMaxDepth: Pair<Float, Float>? = null,
    val location: LatLng? = null,
)
