/*
 * Declares the events a sonar view reports to its host. These are taps on the directional quad,
 * toggles and numeric settings such as power, range, mode, recording and streaming, and
 * bottom-mapping file and distance actions. Each implementation decides what every event does.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import android.content.Context

import com.velnevel.fishhunter.data.SonarMode

/*
 Listener for events from the sonar view.
*/
interface ResultHandler {
    fun onDirectionalQuadClick(normalizedX: Float, normalizedY: Float)
    fun updateStartDrawing(startDrawing: Boolean)
    fun toggleReceivingDemoData(shouldReceive: Boolean)
    fun updatePowerInt(powerInt: Int)
    fun updateRangeInt(rangeInt: Int)
    fun refreshScanFileForHistory(timestampString: String)
    fun updateIsRecordingOn(isRecordingOn: Boolean)
    fun updateIsAutoRange(isAutoRange: Boolean)
    fun updateIsShallowWater(isShallowWater: Boolean)
    fun updateModeInt(modeInt: Int)
    fun updateSonarStreaming(isStreaming: Boolean)
    fun updateIceFishingDataSize(isFlasherOn: Boolean)
    fun updateDirectionFrontPosition()
    fun updateSonarMode(sonarMode: SonarMode)
    fun resetScanPanelState()
    fun saveBottomMappingInfoToFile(distance: Float)
    fun updateBottomMappingDistanceInMeters(distance: Float)
    fun deleteBottomMappingDirectory()
    /**
     * Takes a Context, unlike RendererCallback.playFishSound, which takes none.
     */
    fun playFishSound(context: Context)
}
