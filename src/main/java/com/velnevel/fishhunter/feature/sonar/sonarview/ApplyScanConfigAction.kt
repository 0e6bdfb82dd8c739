/*
 * Applies the full scan configuration to a ScanPanelGLView. The base SonarConfigData is copied
 * with current values from eight state holders: fish threshold, surface reverb, 3D color code,
 * both bottom-mapping grids, bottom-mapping color, tilt and orientation. Unlike
 * ApplyDrawingViewAction, it passes a SonarUiState built from defaults with only the units set,
 * and it sets no drawing view.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velnevel.fishhunter.data.BottomMappingColorCode
import com.velnevel.fishhunter.data.Fishing3dColorCode
import com.velnevel.fishhunter.data.MapViewOrientation
import com.velnevel.fishhunter.data.TiltLevel
import com.velnevel.fishhunter.data.Units
import kotlin.Unit

internal class ApplyScanConfigAction(
    private val data: SonarConfigData,
    private val fishThreshold: State<Int>,
    private val surfaceReverbInMeter: State<Float>,
    private val fishing3dColorCode: MutableState<Fishing3dColorCode>,
    private val showDistanceGrid: MutableState<Boolean>,
    private val showDepthGrid: MutableState<Boolean>,
    private val bottomMappingColorCode: MutableState<BottomMappingColorCode>,
    private val tiltLevel: MutableState<TiltLevel>,
    private val mapViewOrientation: MutableState<MapViewOrientation>,
    private val units: Units,
    private val updateScanPanelState: Boolean,
    private val resultHandler: ResultHandler
) : Function1<ScanPanelGLView, Unit> {
    override fun invoke(glView: ScanPanelGLView) {
        val copy =
            data.copy(
                fishThreshold = fishThreshold.value,
                surfaceReverb = surfaceReverbInMeter.value,
                fishing3dColorCode = fishing3dColorCode.value,
                bottomMappingShowDepthGrid = showDepthGrid.value,
                bottomMappingShowDistanceGrid = showDistanceGrid.value,
                bottomMappingColorCode = bottomMappingColorCode.value,
                bottomMappingTiltLevel = tiltLevel.value,
                bottomMappingViewOrientation = mapViewOrientation.value,
            )

        glView.updateConfigData(copy)
        // Scale factor and top offset are whatever SonarUiState defines as defaults, not the
        // caller's current values, and only units is overridden.
        glView.updateGlViewState(SonarUiState().copy(units = units))
        // The config is applied either way, but rendering and the panel-state reset happen only
        // when updateScanPanelState is set.
        if (updateScanPanelState) {
            glView.requestRender()
            resultHandler.resetScanPanelState()
        }
    }
}
