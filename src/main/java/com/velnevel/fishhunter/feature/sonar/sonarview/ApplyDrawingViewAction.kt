/*
 * Pushes the current sonar display settings into a ScanPanelGLView each time it is invoked with
 * that view. It reads the Compose state holders at call time, so later changes to them reach the
 * view only on the next invocation. The view receives three updates in order: config data, UI
 * state with scale, offset and units, and then the right-hand drawing view.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velnevel.fishhunter.data.SonarDrawingView
import com.velnevel.fishhunter.data.Units
import kotlin.Unit

internal class ApplyDrawingViewAction(
    private val sonarConfigData: SonarConfigData,
    private val fishThreshold: State<Int>,
    private val surfaceReverbInMeter: State<Float>,
    private val scaleFactor: MutableState<Float>,
    private val topOffset: MutableState<Float>,
    private val units: Units,
    private val rightView: MutableState<SonarDrawingView>,
    private val updateScanPanelState: Boolean,
    private val resultHandler: ResultHandler
) : Function1<ScanPanelGLView, Unit> {
    override fun invoke(glView: ScanPanelGLView) {
        // The copy replaces only the fish threshold and surface reverb, and every other field
        // comes from sonarConfigData.
        val copy =
            sonarConfigData.copy(
                fishThreshold = fishThreshold.value,
                surfaceReverb = surfaceReverbInMeter.value
            )
        glView.updateConfigData(copy)
        glView.updateGlViewState(
            SonarUiState(
                scaleFactor.value,
                topOffset.value,
                units
            )
        )
        glView.updateDrawingView(rightView.value)
        // A redraw request and a reset of the handler's scan panel state happen together, and only
        // when updateScanPanelState is true. Otherwise no render is requested here.
        if (updateScanPanelState) {
            glView.requestRender()
            resultHandler.resetScanPanelState()
        }
    }
}
