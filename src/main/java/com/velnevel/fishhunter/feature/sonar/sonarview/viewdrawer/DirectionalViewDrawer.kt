/*
 * Updates fish detection for the directional view, then draws it. For each of five transducer
 * slots it takes the latest ping and picks a case code and a depth to show. Both go into arrays of
 * the shared DirectionalViewState, so they persist between frames. A fish found in a slot is held
 * until that slot's timer rearms. After the loop, the case codes set the layout's bitmap regions
 * and the depths feed the text bitmap. The layout is drawn first, then the depth text.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewdrawer

import com.velnevel.fishhunter.core.sonar.SonarPingData
import com.velnevel.fishhunter.core.utils.DateTimeUtils
import com.velnevel.fishhunter.core.utils.getBottomCutoffForFindFish
import com.velnevel.fishhunter.data.Units
import com.velnevel.fishhunter.feature.sonar.sonarview.DirectionalViewState
import com.velnevel.fishhunter.feature.sonar.sonarview.RendererCallback
import com.velnevel.fishhunter.feature.sonar.sonarview.SonarConfigData
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.DirectionalFishDepthTextRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.DirectionalViewLayoutRenderer

fun DirectionalViewLayoutRenderer.updateDataAndDraw(
    directionalFishDepthTextRenderer: DirectionalFishDepthTextRenderer,
    mvpMatrix: FloatArray,
    lastSonarPingDataArray: Array<SonarPingData?>,
    directionalViewState: DirectionalViewState,
    isRunningSingleTransducer: Boolean,
    sonarConfigData: SonarConfigData,
    units: Units,
    rendererCallback: RendererCallback
) {

    val timestamp = DateTimeUtils.getCurrentTimestamp()
    // Slots 0 to 4 are visited in order, so the state arrays and lastSonarPingDataArray must each
    // hold at least five entries.
    for (currentUpdateTransducerIndex in 0 until 5) {
        // In single-transducer mode every slot except the active one is forced to case 2 with
        // depth 0 and skips the rest. Only the active slot can then show a fish.
        if (isRunningSingleTransducer && currentUpdateTransducerIndex != sonarConfigData.activeTransducer) {
            directionalViewState.directionalViewCasesArray[currentUpdateTransducerIndex] = 2
            directionalViewState.fishPositionDepthInMeterArray[currentUpdateTransducerIndex] = 0.toFloat()
            continue
        }

        // Allow a new fish to be picked up at most once every 5 seconds per transducer
        if (timestamp - directionalViewState.lastSoundTimestampArray[currentUpdateTransducerIndex] >= 5000) {
            // The flag stays true until a fish is found, so a slot with no fish rescans every
            // frame. Once a fish is found, its depth and case hold until the next rearm. Example:
            // after a rearm at 0, a fish seen at 3.2 at time 100 stays shown until a call at 5000
            // or later resets it and rescans.
            directionalViewState.lastSoundTimestampArray[currentUpdateTransducerIndex] = timestamp
            directionalViewState.shouldDrawNewFishArray[currentUpdateTransducerIndex] = true
        }

        val sonarPingData = lastSonarPingDataArray[currentUpdateTransducerIndex]
        // maybe single transducer is running. so other transducers dont have data. skip others
        if (sonarPingData != null) {
            if (directionalViewState.shouldDrawNewFishArray[currentUpdateTransducerIndex]) {
                val sonarBottomDepth = sonarPingData.sonarDepthInfo.depth
                val rangeIndex = sonarPingData.sonarDepthInfo.rangeIndex
                if (sonarBottomDepth > 0) {
                    val fishPositionsArray = sonarPingData.fishData.fishPositionsArray
                    val fishMaxIntensityArray = sonarPingData.fishData.fishMaxIntensityArray
                    val bottomCutoffForFindFish = getBottomCutoffForFindFish(sonarBottomDepth, rangeIndex)
                    val sonarThreshold = sonarConfigData.fishThreshold
                    // Depth is cleared and the no-fish case is set before the scan, so when no
                    // fish qualifies the slot reads as empty.
                    directionalViewState.fishPositionDepthInMeterArray[currentUpdateTransducerIndex] = 0.toFloat()
                    if (currentUpdateTransducerIndex == sonarConfigData.activeTransducer && isRunningSingleTransducer) {
                        directionalViewState.directionalViewCasesArray[currentUpdateTransducerIndex] = 0
                    } else {
                        directionalViewState.directionalViewCasesArray[currentUpdateTransducerIndex] = 2
                    }
                    for (fishIndex in fishPositionsArray.indices) {
                        val currentFishPosition = fishPositionsArray[fishIndex]
                        val maxIntensity = fishMaxIntensityArray[fishIndex]
                        // A fish qualifies only if its position is strictly greater than
                        // surfaceReverb, below the bottom cutoff, and above fishThreshold in
                        // intensity. The first qualifying index wins, and the break limits the
                        // sound to one per slot per rearm.
                        if (currentFishPosition > sonarConfigData.surfaceReverb
                            && currentFishPosition < bottomCutoffForFindFish
                            && maxIntensity > sonarThreshold
                        ) {
                            directionalViewState
                                .fishPositionDepthInMeterArray[currentUpdateTransducerIndex] = currentFishPosition
                            directionalViewState
                                .shouldDrawNewFishArray[currentUpdateTransducerIndex] = false
                            if (currentUpdateTransducerIndex == sonarConfigData.activeTransducer && isRunningSingleTransducer) {
                                directionalViewState.directionalViewCasesArray[currentUpdateTransducerIndex] =
                                    1
                            } else {
                                directionalViewState.directionalViewCasesArray[currentUpdateTransducerIndex] =
                                    3
                            }
                            rendererCallback.playFishSound()
                            break
                        }
                    }
                } else {
                    directionalViewState.fishPositionDepthInMeterArray[currentUpdateTransducerIndex] =
                        0.toFloat()
                    if (currentUpdateTransducerIndex == sonarConfigData.activeTransducer && isRunningSingleTransducer) {
                        directionalViewState.directionalViewCasesArray[currentUpdateTransducerIndex] = 0
                    } else {
                        directionalViewState.directionalViewCasesArray[currentUpdateTransducerIndex] = 2
                    }
                }
            } else if (currentUpdateTransducerIndex == sonarConfigData.activeTransducer && isRunningSingleTransducer) {
                directionalViewState.directionalViewCasesArray[currentUpdateTransducerIndex] = 1
            }
            // In five-transducer mode a slot without a fish shows the ping's bottom depth instead;
            // single mode leaves 0.
            if (directionalViewState.fishPositionDepthInMeterArray[currentUpdateTransducerIndex] == 0.toFloat()) {
                if (!isRunningSingleTransducer) {
                    directionalViewState.fishPositionDepthInMeterArray[currentUpdateTransducerIndex] =
                        sonarPingData.sonarDepthInfo.depth
                }
            }
        }
    }

    // This runs after the loop so the layout and text use this frame's cases and depths. The text
    // renderer receives a count of 1 in single mode and 5 otherwise.
    updateBitmapUvCoords(
        directionalViewState.directionalViewCasesArray,
        sonarConfigData.directionalFrontPosition
    )

    directionalFishDepthTextRenderer.updateFishDepthTextBitmap(
        directionalViewState.fishPositionDepthInMeterArray,
        sonarConfigData.directionalFrontPosition,
        if (isRunningSingleTransducer) 1 else 5,
        units
    )

    draw(mvpMatrix)
    directionalFishDepthTextRenderer.draw(mvpMatrix)
}
