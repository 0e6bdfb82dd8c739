package com.velnevel.fishhunter.core.sonar

/**
 * Maps a power index to its gain value
 */
internal fun getGainForPower(powerIndex: Int): Int {
    // The index is zero-based; adding one lets the branches read as power 1 to 24.
    val power = powerIndex + 1

    return when {
        // Power "one" is value two
        power == 1 -> 2

        // Power "two" is value three
        power == 2 -> 3

        // "three" to "four" -> 4
        power in 3..4 -> 4

        // Indexes outside 0..23 fall through to the else branch, which gives 4.
        power == 5 -> 5
        power == 6 -> 6
        power == 7 -> 7
        power == 8 -> 8
        power == 9 -> 9
        power == 10 -> 10
        power == 11 -> 11

        power == 12 -> 12
        power == 13 -> 13
        power == 14 -> 14
        // power "fifteen" to "twenty four" -> 15
        power in 15..24 -> 15

        else -> 4
    }
}

/**
 * PW value 4-15
 */
internal fun getPulseWidthForPower(powerIndex: Int): Int {
    // Indexes outside 0..23 fall through to the else branch, which gives 4.
    val power = powerIndex + 1
    return when {
        // power "one" to "three" -> 5
        power in 1..3 -> 5
        power in 4..15 -> 6
        power == 16 -> 7
        power == 17 -> 8
        power == 18 -> 9
        power == 19 -> 10
        power == 20 -> 11
        power == 21 -> 12
        power == 22 -> 13
        power == 23 -> 14
        power == 24 -> 15
        else -> 4
    }
}

internal fun getDepthInMeterForPosition(depthPosition: Int, rangeInt: Int): Float {
    // Ranges 11 and 14 use fixed units. Otherwise, for example, rangeInt 2 gives 0.03 per
    // position, so position 100 is 3.0 m.
    val unit = when(rangeInt) {
        11 -> 0.002F
        14 -> 0.005F
        else -> ((0.01F) * (rangeInt + 1.0F))
    }

    return unit * depthPosition
}
