/*
 * Defines the three add-sonar navigation destinations, each with its fixed route string.
 */
package com.velnevel.fishhunter.feature.addsonar

sealed class AddSonarScreen(val route: String) {
    object CHOOSESONAR : AddSonarScreen("choosesonar")
    object INSTRUCTION : AddSonarScreen("instruction")
    object SEARCHDEVICE : AddSonarScreen("searchdevice")
}
