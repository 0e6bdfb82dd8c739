/*
 * Implements UiStateUpdater by writing scale factor, top offset and maximum depth straight into
 * their MutableState holders, so Compose readers of those states see the new values. The
 * depth-display and directional-click callbacks do nothing in this updater.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import androidx.compose.runtime.MutableState

internal class ScaleTopDepthStateUpdater(
    private val scaleFactor: MutableState<Float>,
    private val topOffset: MutableState<Float>,
    private val currentMaxDepth: MutableState<Float>
) : UiStateUpdater {
    override fun updateScaleFactor(value: Float) {
        scaleFactor.value = value
    }

    override fun updateTopOffset(value: Float) {
        topOffset.value = value
    }

    override fun updateMaxDepth(value: Float) {
        currentMaxDepth.value = value
    }

    override fun updateCurrentDepthDisplay(depths: FloatArray?) {

    }

    override fun onDirectionalQuadClick(x: Float, y: Float) {

    }
}
