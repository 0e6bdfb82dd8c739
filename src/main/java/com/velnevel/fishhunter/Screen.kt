package com.velnevel.fishhunter

import android.net.Uri

/**
 * Destinations of the root graph. Placeholders in braces are the navigation arguments.
 */
sealed class Screen(val route: String) {
    object MAIN : Screen("main")
    object WEBVIEW : Screen("webview/{title}/{url}")
    object GETHELP : Screen("gethelp")
    object EDITUNIT : Screen("editunit")
    object FISHSPECIES : Screen("fishspecies")
    object SPECIESDETAIL : Screen("speciesdetail/{detail}")
    object ADDSONAR : Screen("addsonar")
    object SONARDETAIL : Screen("sonardetail/{index}")
    object SONARVIEW : Screen("sonarview/{sonarmode}/{sonarview}/{sonartype}?sessionname={sessionname}")
    object MAPPINGHISTORY : Screen("mappinghistory/{sonartype}/{type}")
    object MAPPINGHISTORYMAP : Screen("mappinghistorymap/{sonartype}/{type}")

    /**
     * The route with each placeholder replaced by its encoded value; enums go by ordinal.
     */
    fun createNavigationRoute(vararg arguments: Pair<String, Any?>): String =
        arguments.fold(route) { route, (name, value) ->
            route.replace("{$name}", Uri.encode(if (value is Enum<*>) value.ordinal.toString() else value.toString()))
        }
}
