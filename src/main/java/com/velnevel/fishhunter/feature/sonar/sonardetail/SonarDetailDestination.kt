/*
 * Formats an index into a route path, e.g. 3 gives sonardetail/3.
 */
package com.velnevel.fishhunter.feature.sonar.sonardetail

object SonarDetailDestination {
    fun createNavigationRoute(index: Int): String {
        return "sonardetail/$index"
    }
}
