/*
 * Implements ResultHandler by turning each UI callback into one call on the view model, so screen
 * code talks only to this handler. Besides the view model it holds two inputs: the sound-enabled
 * state, read at each fish event, and the screen width in pixels, which sizes history reloads and
 * center data. Most methods pass their argument through unchanged, and the rest gate, fix or scale
 * it.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import android.content.Context

import androidx.compose.runtime.MutableState

import com.velnevel.fishhunter.data.SonarMode

class SonarViewRouteResultHandler(
    private val isSoundOn: MutableState<Boolean>,
    private val viewModel: SonarViewViewModel,
    private val screenWidthInPixel: Float
) : ResultHandler {
    override fun playFishSound(context: Context) {
        // Reads the state's current value at call time, so a sound toggle takes effect on the next
        // fish without rebuilding the handler; when it is off, nothing plays.
        if (isSoundOn.value) {
            viewModel.playSoundForFish(context)
        }
    }

    override fun updateStartDrawing(newState: Boolean) {
        viewModel.triggerStartDrawing(newState)
    }

    override fun updateIsAutoRange(newState: Boolean) {
        viewModel.triggerIsAutoRange(newState)
    }

    override fun updateIsShallowWater(newState: Boolean) {
        viewModel.triggerIsShallowWater(newState)
    }

    override fun updateRangeInt(newState: Int) {
        viewModel.sendRangeIntCommand(newState)
    }

    override fun updatePowerInt(newState: Int) {
        viewModel.sendPowerIntCommand(newState)
    }

    override fun onDirectionalQuadClick(x: Float, y: Float) {
        viewModel.changeDirectionalActiveTransducer(x, y)
    }

    override fun updateModeInt(newState: Int) {
        viewModel.sendModeIntCommand(newState)
    }

    override fun updateDirectionFrontPosition() {
        viewModel.rotateDirectionalFrontPosition()
    }

    override fun updateBottomMappingDistanceInMeters(newState: Float) {
        viewModel.setBottomMappingDistance(newState)
    }

    override fun refreshScanFileForHistory(timestampString: String) {
        // The stored screen width is sent with the timestamp, so callers supply only the
        // timestamp.
        viewModel.reloadBathymetricHistoryScanData(timestampString, screenWidthInPixel)
    }

    override fun updateIsRecordingOn(newState: Boolean) {
        viewModel.toggleRecordingOn(newState)
    }

    override fun updateSonarStreaming(newState: Boolean) {
        viewModel.toggleSonarStreaming(newState)
    }

    override fun updateSonarMode(sonarMode: SonarMode) {
        viewModel.changeSonarMode(sonarMode)
    }

    override fun toggleReceivingDemoData(newState: Boolean) {
        viewModel.toggleIsReceivingDemoData(newState)
    }

    override fun saveBottomMappingInfoToFile(depth: Float) {
        viewModel.saveBottomMappingInfoToFile(depth)
    }

    override fun deleteBottomMappingDirectory() {
        viewModel.deleteBottomMappingFolder()
    }

    override fun resetScanPanelState() {
        // Always passes false; this callback takes no argument, so it can only reset the panel,
        // never open it.
        viewModel.updateScanPanel(false)
    }

    override fun updateIceFishingDataSize(state: Boolean) {
        // True sends the screen width as the center data size and false sends twice that; with a
        // width of 1080 that is 1080 or 2160.
        if(state){
            viewModel.updateCenterDataSize(screenWidthInPixel)
        } else {
            viewModel.updateCenterDataSize(screenWidthInPixel * 2)
        }
    }

}
