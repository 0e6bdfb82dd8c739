package com.velnevel.fishhunter.feature.sonar.sonarview

import androidx.lifecycle.viewModelScope
import com.velnevel.fishhunter.data.SonarMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

private var pendingKernelStop: Job? = null

/**
 * Toggles sonar streaming on or off.
 * When turning off: switches to HISTORY mode and stops the kernel after a delay.
 * When turning on: switches to WIFI_LIVE mode and starts the kernel with the
 * demo data, if any.
 */
suspend fun CoroutineScope.toggleSonarStreaming(
    isOn: Boolean,
    model: SonarViewViewModel
) {
    // Started before the branch, so it also runs when turning off, where its result goes unused.
    val bytesListDeferred = async { loadDemoFiles(model) }

    if (!isOn) {
        model.changeSonarMode(SonarMode.HISTORY)
        // Launched in viewModelScope, so this returns without waiting for the kernel to close.
        pendingKernelStop = model.viewModelScope.launch {
            stopSonarKernelAfterDelay(model)
        }
    } else {
        pendingKernelStop?.cancel()
        pendingKernelStop = null
        model.changeSonarMode(SonarMode.WIFI_LIVE)
        model.sonarKernel.startStreaming(bytesListDeferred.await())
    }
    model.toggleIsLoadingResources(false)
}
