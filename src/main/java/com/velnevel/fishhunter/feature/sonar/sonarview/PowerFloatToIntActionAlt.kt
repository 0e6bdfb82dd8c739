/*
 * Converts a float power to Int by roundToInt, so 4.49 becomes 4 and 4.5 becomes 5, before calling
 * updatePowerInt.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import kotlin.Unit
import kotlin.math.roundToInt

private class PowerFloatToIntActionAlt(
    private val resultHandler: ResultHandler
) : Function1<Float, Unit> {
    override fun invoke(power: Float) {
        val intvalue = power.roundToInt()
        resultHandler.updatePowerInt(intvalue)
    }
}
