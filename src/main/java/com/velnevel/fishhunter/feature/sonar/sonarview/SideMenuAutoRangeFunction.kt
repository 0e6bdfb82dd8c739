/*
 * Wraps the handler as a Boolean callback that forwards each value to its auto-range update.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

internal class SideMenuAutoRangeFunction(
    private val handler: ResultHandler
) : (Boolean) -> Unit {
    override fun invoke(isAutoRange: Boolean) {
        handler.updateIsAutoRange(isAutoRange)
    }

}
