package com.velnevel.fishhunter.feature.sonar.sonarview

import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Frames per loop of the demo tables below.
 */
private const val DEMO_FRAME_COUNT = 200

/**
 * Demo bottom depth in meters for each of the five transducers and each frame: a slow swell
 * between 6 and 14 m, shifted per transducer so the 3D bottom has some slope.
 */
val testingData: Array<IntArray> = Array(5) { sensor ->
    IntArray(DEMO_FRAME_COUNT) { frame ->
        (10 + 4 * sin(2 * PI * frame / DEMO_FRAME_COUNT + sensor * PI / 4)).roundToInt()
    }
}

/**
 * Demo weed height per transducer and frame, in tens of samples (0 to 3).
 */
val weedIndexTestingArray: Array<IntArray> = Array(5) { sensor ->
    IntArray(DEMO_FRAME_COUNT) { frame ->
        (1.5 + 1.5 * sin(2 * PI * 3 * frame / DEMO_FRAME_COUNT + sensor)).roundToInt()
    }
}

/**
 * Demo weed height of the fish view per frame, in tens of samples (0 to 3).
 */
val weedIndexDemoForFishViewArray: IntArray = IntArray(DEMO_FRAME_COUNT) { frame ->
    (1.5 + 1.5 * sin(2 * PI * 2 * frame / DEMO_FRAME_COUNT)).roundToInt()
}
