/*
 * Navigation options for tab switches: pop to the graph's start destination saving state, keep a
 * single top copy, and restore saved state.
 */
package com.velnevel.fishhunter

import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder

internal class NavigateToStartDestination(private val navControllerBottomBar: NavHostController): (NavOptionsBuilder) -> Unit {

    override fun invoke(options: NavOptionsBuilder) {
        options.popUpTo(navControllerBottomBar.graph.findStartDestination().id, PopUpToSaveState)
        options.launchSingleTop = true
        options.restoreState = true
    }
}
