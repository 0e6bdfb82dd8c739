/*
 * Adapts MainMapActivity into a no-argument function that requests its Navico token.
 */
package com.velnevel.fishhunter.v2.features.dashboard.map.view

internal class NavicoTokenCallback(
    private val activity: MainMapActivity
) : () -> Unit {
    override fun invoke() {
        activity.getNavicoToken()
    }
}
