package com.velnevel.fishhunter.feature.sonar.sonarview

import kotlinx.coroutines.delay

/**
 * Stops the sonar kernel streaming, waits a second, then closes the kernel.
 */
suspend fun stopSonarKernelAfterDelay(model: SonarViewViewModel) {
    model.sonarKernel.stopStreaming()

    // Delay closing the kernel for a second
    delay(1_000)
    // Skipped if the coroutine is cancelled during the delay.
    model.sonarKernel.closeKernel()
}
