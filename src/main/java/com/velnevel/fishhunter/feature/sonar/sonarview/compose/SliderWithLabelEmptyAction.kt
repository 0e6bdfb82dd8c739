/*
 * Shared callback object that does nothing when invoked.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.compose

internal object SliderWithLabelEmptyAction: () -> Unit {
    override fun invoke() {}
}
