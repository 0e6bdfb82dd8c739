/*
 * Forwards a shallow-water toggle first to the result handler, then to the supplied callback, with
 * both receiving the same flag.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import kotlin.Unit

private class ShallowWaterAction(
    private val resultHandler: ResultHandler,
    private val onShallowWaterChange: (Boolean) -> Unit
) : Function1<Boolean, Unit> {
    override fun invoke(isShallowWater: Boolean) {
        resultHandler.updateIsShallowWater(isShallowWater)
        onShallowWaterChange(isShallowWater)
    }
}
