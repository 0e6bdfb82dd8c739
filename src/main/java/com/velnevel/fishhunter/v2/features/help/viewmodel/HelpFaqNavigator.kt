/*
 * Destinations the FAQ screen's view model can send its view to.
 */
package com.velnevel.fishhunter.v2.features.help.viewmodel

sealed class HelpFaqNavigator {
    object Faq: HelpFaqNavigator()
    object HelpIssuePage: HelpFaqNavigator()
    object Finish: HelpFaqNavigator()
}
