package com.velnevel.fishhunter.feature.sonar.sonarview

import kotlin.Unit
import kotlin.math.roundToInt

private class PowerFloatToIntAction(private val resultHandler: ResultHandler) :
    Function1<Float, Unit> {
    override fun invoke(p1: Float) {
        // Ties round up, so 2.5 gives 3 and -2.5 gives -2. NaN throws.
        val intvalue = p1.roundToInt()
        resultHandler.updatePowerInt(intvalue)
    }
}
