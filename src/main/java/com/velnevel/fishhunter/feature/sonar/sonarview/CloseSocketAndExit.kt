package com.velnevel.fishhunter.feature.sonar.sonarview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Stops the stream, waits for the socket to close and leaves the screen. A second call while the
 * first is still closing does nothing.
 */
suspend fun closeSocketAndExit(
    coroutineScope: CoroutineScope,
    isClosingStream: MutableState<Boolean>,
    onBackPress: () -> Unit,
    viewModel: SonarViewViewModel
) {
    if (isClosingStream.value) return
    isClosingStream.value = true
    coroutineScope.launch {
        closeSocketAndExitDelay(viewModel)
        isClosingStream.value = false
        onBackPress()
    }
}
