/*
 * Collects a flow of Unit signals and runs closeSocketAndExit on each one, passing along the
 * scope, closing-stream flag, back-press callback and view model given at construction.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class SonarViewRouteCollector(
    private val coroutineScope: CoroutineScope,
    private val isClosingStream: MutableState<Boolean>,
    private val onBackPress: () -> Unit,
    private val viewModel: SonarViewViewModel
) : FlowCollector<Unit> {
    /**
     * The value carries no data, so every emission takes the same exit path, and repeated
     * emissions call it again.
     */
    override suspend fun emit(value: Unit) {
        closeSocketAndExit(
            coroutineScope = coroutineScope,
            isClosingStream = isClosingStream,
            onBackPress = onBackPress,
            viewModel = viewModel
        )
    }
}
