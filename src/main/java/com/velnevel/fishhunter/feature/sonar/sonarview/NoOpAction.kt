/*
 * A shared no-argument callback that does nothing when invoked.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

internal object NoOpAction : () -> Unit {
    override fun invoke() {
        // No operation
    }
}
