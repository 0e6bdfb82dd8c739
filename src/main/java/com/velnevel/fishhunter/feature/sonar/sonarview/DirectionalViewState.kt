/*
 * Holds four arrays of per-slot state, five zeroed slots each by default, and compares and hashes
 * them by content.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

data class DirectionalViewState(
    val directionalViewCasesArray: IntArray = IntArray(5),
    val fishPositionDepthInMeterArray: FloatArray = FloatArray(5),
    val shouldDrawNewFishArray: BooleanArray = BooleanArray(5),
    val lastSoundTimestampArray: LongArray = LongArray(5)
) {
    /**
     * Generated data class equality would compare arrays by reference, so each array is compared
     * element by element; two default instances are equal even though their arrays are separate
     * objects.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DirectionalViewState

        if (!directionalViewCasesArray.contentEquals(other.directionalViewCasesArray)) return false
        if (!fishPositionDepthInMeterArray.contentEquals(other.fishPositionDepthInMeterArray)) return false
        if (!shouldDrawNewFishArray.contentEquals(other.shouldDrawNewFishArray)) return false
        if (!lastSoundTimestampArray.contentEquals(other.lastSoundTimestampArray)) return false

        return true
    }

    /**
     * Uses the same four content hashes as equals, folded with 31, so equal states always hash
     * alike.
     */
    override fun hashCode(): Int {
        var result = directionalViewCasesArray.contentHashCode()
        result = 31 * result + fishPositionDepthInMeterArray.contentHashCode()
        result = 31 * result + shouldDrawNewFishArray.contentHashCode()
        result = 31 * result + lastSoundTimestampArray.contentHashCode()
        return result
    }
}
