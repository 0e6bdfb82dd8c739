/*
 * Turns a slider's float position into an integer sensitivity index via roundToInt, so 3.4 stores
 * 3 and 3.5 stores 4.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import androidx.compose.runtime.MutableState
import kotlin.Unit
import kotlin.math.roundToInt

private class SensitivityFloatAction(
    private val fishSensitivityIndex: MutableState<Int>
) : Function1<Float, Unit> {
    override fun invoke(sliderValue: Float) {
        fishSensitivityIndex.value = sliderValue.roundToInt()
    }
}
