/*
 * A shared single-ping listener that ignores every value passed to it.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

internal object NoOpSinglePingListener : (Float, Int, Int) -> Unit {
    override fun invoke(receivedSpeed: Float, contactCount: Int, pingLength: Int) {
        // No operation
    }
}
