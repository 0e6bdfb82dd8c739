/*
 * Wraps the handler as a Boolean callback that forwards each value to its shallow-water update.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

internal class SideMenuShallowWaterFunction(
    private val handler: ResultHandler
) : (Boolean) -> Unit {
    override fun invoke(isShallowWater: Boolean) {
        handler.updateIsShallowWater(isShallowWater)
    }

}
