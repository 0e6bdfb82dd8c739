/*
 * Implements UiStateUpdater for the drawing side. It stores incoming depth arrays for the 3D
 * history and, on a directional quad click, chooses the right-hand view from a checked flag before
 * forwarding the click. Scale, offset and max-depth updates are ignored by this updater.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import androidx.compose.runtime.MutableState
import com.velnevel.fishhunter.data.SonarDrawingView

internal class DrawingStateUpdater(
    private val fishing3DHistoryDepth: MutableState<FloatArray?>,
    private val viewChecked: MutableState<Boolean>,
    private val rightView: MutableState<SonarDrawingView>,
    private val resultHandler: ResultHandler
) : UiStateUpdater {
    override fun updateScaleFactor(value: Float) {
    }

    override fun updateTopOffset(value: Float) {
    }

    override fun updateMaxDepth(value: Float) {
    }

    /**
     * Assigns depths directly, so a null array is stored as null.
     */
    override fun updateCurrentDepthDisplay(depths: FloatArray?) {
        fishing3DHistoryDepth.value = depths
    }

    override fun onDirectionalQuadClick(x: Float, y: Float) {
        // Checked selects RAW_DATA and unchecked selects FISH_VIEW. The view switches before the
        // handler receives the click coordinates.
        if (viewChecked.value) {
            rightView.value = SonarDrawingView.RAW_DATA
        } else {
            rightView.value = SonarDrawingView.FISH_VIEW
        }
        resultHandler.onDirectionalQuadClick(x, y)
    }
}
