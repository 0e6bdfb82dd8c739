package com.velnevel.fishhunter.core.sonar

/**
 * Fish found in one ping. The first three arrays hold the fish confirmed over the last pings,
 * indexed by sample position (depth in meters, size, strongest return); the "possibly" arrays hold
 * the candidates of this ping alone in search order, ended by a 0 position.
 */
class FishData(
    val fishPositionsArray: FloatArray,
    val fishSizesArray: IntArray,
    val fishMaxIntensityArray: IntArray,
    val fishPossiblyPositionsArray: FloatArray,
    val fishPossiblySizesArray: IntArray,
    val fishPossiblyMaxIntensityArray: IntArray
)
