/*
 * Asks the view model to handle a back press, then suspends two seconds.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import kotlinx.coroutines.delay

internal suspend fun closeSocketAndExitDelay(viewModel: SonarViewViewModel) {
    viewModel.backPressHandler()
    delay(2000)
}
