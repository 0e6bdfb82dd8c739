package com.velnevel.fishhunter.feature.sonar.sonarview

// Define the different types of views we can show
sealed class ViewType {
    data class FishView(
        val fishViewCurrentDepth: Float,
        val fishViewCurrentRangeIndex: Int
    ) : ViewType()
    /**
     * A single object with no fields; every RawData value is equal.
     */
    object RawData : ViewType()
}
