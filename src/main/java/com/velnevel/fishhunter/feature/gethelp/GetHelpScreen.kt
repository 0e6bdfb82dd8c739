/*
 * Closed set of help navigation destinations, each carrying its route string.
 */
package com.velnevel.fishhunter.feature.gethelp

sealed class GetHelpScreen(val route: String) {
    object CHECKFAQ : GetHelpScreen("checkfaq")
    object SUBMITHELP : GetHelpScreen("submithelp")
}
