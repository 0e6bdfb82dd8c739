package com.velnevel.fishhunter.feature.sonar.sonarview

/**
 * Holds a strong reference to the view model for as long as it is registered.
 */
internal class HideTemperatureDisplayAction(
    private val viewModel: SonarViewViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.hideTemperatureDisplay()
    }
}
