package com.velnevel.fishhunter.data

/**
 * Only sessionName is required; the last point and the path both default to null.
 */
data class BathymetricMapSession(
    val sessionName: String,
    val lastBathymetricData: BathymetricData? = null,
    val travellingPathList: List<BathymetricData>? = null
)
