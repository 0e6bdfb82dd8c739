/*
 * Draws the fish view. For each ping in a snapshot of the synced list, it draws the bottom as a
 * vertical column, adds a fish bitmap quad for each qualifying fish, and adds a weed bitmap quad
 * when weed is reported and the power index is above 2. Depth maps to y through the marker value:
 * depth zero is the top edge, and the marker depth sits 90 percent of the way down. Ping columns
 * are laid out right to left from the newest. Each of the three renderers gets its vertices
 * updated right before its own draw call, and the callback receives the marker value after every
 * ping.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewdrawer

import android.graphics.Bitmap
import com.velnevel.fishhunter.core.sonar.SonarData
import com.velnevel.fishhunter.core.utils.getBottomCutoffForFindFish
import com.velnevel.fishhunter.core.utils.getMarkerValue
import com.velnevel.fishhunter.data.Units
import com.velnevel.fishhunter.feature.sonar.sonarview.RendererCallback
import com.velnevel.fishhunter.feature.sonar.sonarview.SonarConfigData
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.FishRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.FishViewStaticColorRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.WeedRenderer
import kotlin.math.max
import kotlin.math.min

fun FishViewStaticColorRenderer.updateDataAndDraw(
    fishRenderer: FishRenderer,
    weedRenderer: WeedRenderer,
    sonarData: SonarData,
    fishBitmap: Bitmap,
    viewWidth: Int,
    viewHeight: Int,
    sonarConfigData: SonarConfigData,
    units: Units,
    isDirectionChanged: Boolean,
    mvpMatrix: FloatArray,
    resultCallback: RendererCallback,
) {
    // An empty list draws nothing and reports no max depth.
    sonarData.syncedV2SonarData.toList().ifEmpty { null }?.let { pingList ->
        val maxPingSize = pingList.size
        val markerValue = getMarkerValue(sonarData)
        // Dividing by 0.9 puts the marker depth at 90 percent of the height: with markerValue 9,
        // multiplyValue is 10, and depth 9 maps to y = 1 - 9 * 2 / 10 = -0.8.
        val multiplyValue = markerValue / 0.9f

        val iterator = pingList.iterator()
        var pingCount = 0

        val positionsVertices = FloatArray(1000 * 3)
        val colorFloatArray = FloatArray(1000 * 4)
        val overlaysColor = FloatArray(12)


        // isDirectionChanged is fixed for the call, so either every ping is drawn or none is.
        while (iterator.hasNext() && !isDirectionChanged) {

            val singlePingItem = iterator.next()
            // This is reset for each ping, so only the last ping's fish can trigger the sound
            // below.
            var playFishSound = 0

            val sonarDepthInfo = singlePingItem.sonarDepthInfo
            val fishData = singlePingItem.fishData
            val maxDepth = sonarDepthInfo.depth
            val rangeIndex = sonarDepthInfo.rangeIndex
            val depthPosition = sonarDepthInfo.depthPosition

            // GL units per horizontal pixel; each ping column is pingWidth pixels wide.
            val deviceWidthInEGLCord: Float = 2f / viewWidth
            val baseLineTopDrawLength = sonarConfigData.pingWidth * deviceWidthInEGLCord

            val deviceHeightinEGLCord: Float = 2f / multiplyValue

            // GL units per vertical pixel, used to size fish quads and the no-bottom line.
            val y1: Float = 2f / viewHeight

            var fishLocationVerticesSize = 1000
            val bottomCutoffForFindFish = getBottomCutoffForFindFish(maxDepth, rangeIndex)
            val fishThreshold = sonarConfigData.fishThreshold

            if (maxDepth > 0f) {
                for (i in 0 until fishLocationVerticesSize) {
                    val fishSafePointX = fishData.fishPositionsArray[i]
                    val fishHeight = fishData.fishMaxIntensityArray[i]
                    // Here the surface reverb bound is inclusive, while the bottom cutoff stays
                    // exclusive.
                    if ((fishSafePointX >= sonarConfigData.surfaceReverb) && fishSafePointX < bottomCutoffForFindFish) {
                        if (fishHeight > fishThreshold) {
                            // The fish bitmap is refreshed from the units and this fish's position
                            // before every quad, not once per ping.
                            fishRenderer.updateFishViewBitmap(fishBitmap, units, fishSafePointX)

                            // Quad size grows with fish size. Size 0 gives 2.5, which means a
                            // half-height of 2.5 * 15 = 37.5 pixels and a width of 2.5 * 30 * 2 =
                            // 150 pixels.
                            val tempFishBitmapHeight = fishData.fishSizesArray[i] + 2.5f
                            val normalizeFishBitmapHeightWithProperWidth =
                                tempFishBitmapHeight * 15f * y1

                            // The fish position uses the same depth-to-y scale as the bottom
                            // column.
                            val fishCurrentYLocatioin = fishSafePointX * deviceHeightinEGLCord
                            val fishDepthChartY2 =
                                (1f - fishCurrentYLocatioin) - normalizeFishBitmapHeightWithProperWidth
                            val fishDepthChartY1 =
                                (1f - fishCurrentYLocatioin) + normalizeFishBitmapHeightWithProperWidth

                            val normalizeFishBitmapWidthWithProperHeight =
                                (tempFishBitmapHeight * 30f) * deviceWidthInEGLCord * 2
                            // fishYstart holds the quad's left x, equal to this ping's column x,
                            // and the quad extends rightward from it.
                            val fishYstart = 1f - ((maxPingSize - 1 - pingCount) * baseLineTopDrawLength)
                            val fishXend = fishYstart + normalizeFishBitmapWidthWithProperHeight

                            // The corners go top-left, bottom-left, bottom-right, top-right, all
                            // at z 0.5.
                            overlaysColor[0] = fishYstart
                            overlaysColor[1] = fishDepthChartY1
                            overlaysColor[2] = 0.5f

                            overlaysColor[3] = fishYstart
                            overlaysColor[4] = fishDepthChartY2
                            overlaysColor[5] = 0.5f

                            overlaysColor[6] = fishXend
                            overlaysColor[7] = fishDepthChartY2
                            overlaysColor[8] = 0.5f

                            overlaysColor[9] = fishXend
                            overlaysColor[10] = fishDepthChartY1
                            overlaysColor[11] = 0.5f

                            fishRenderer.updatePositionVertexCoords(overlaysColor)
                            fishRenderer.draw(mvpMatrix)
                            playFishSound = 1
                        }
                    }
                }

            }

            if (maxDepth == 0f) {
                // No bottom: draw a short line at the bottom of the view
                fishLocationVerticesSize = 2
                // The line sits at this ping's column x and is 3 pixels tall.
                positionsVertices[0] = 1f - ((maxPingSize - 1 - pingCount) * baseLineTopDrawLength)
                positionsVertices[1] = (-1) + (3 * y1)
                positionsVertices[2] = 0f

                positionsVertices[3] = positionsVertices[0]
                positionsVertices[4] = -1f
                positionsVertices[5] = 0f
            } else {
                // Example: multiplyValue 10, maxDepth 5 and depthPosition 400 give (2 - 1) * 400 =
                // 400, which is within 1000 - 400 = 600, so 400 vertices. The count is never below
                // 2, so the step divisor below is nonzero.
                fishLocationVerticesSize =
                    max(2, min((((multiplyValue / maxDepth) - 1) * (depthPosition)).toInt(), 1000 - depthPosition))
                val yPositionInPlotChart = maxDepth * deviceHeightinEGLCord

                // Vertices are spaced evenly from the bottom y down to -1, with the last one, i =
                // n - 1, landing exactly at -1. With maxDepth 5 and multiplyValue 10, the column
                // spans y = 0 to -1.
                val y2 = (2f - yPositionInPlotChart) / (fishLocationVerticesSize - 1)

                for (i in 0 until fishLocationVerticesSize) {
                    positionsVertices[3 * i] =
                        1f - ((maxPingSize - 1 - pingCount) * baseLineTopDrawLength)
                    positionsVertices[3 * i + 1] = (1f - yPositionInPlotChart) - (y2 * i)
                    positionsVertices[3 * i + 2] = 0f

                    val intValueColor = if (i < fishLocationVerticesSize/3)
                        min(singlePingItem.singleIntArray[depthPosition + i] + 150f, 253f)
                    else if (i >= fishLocationVerticesSize/3 && i < (fishLocationVerticesSize/3)*2)
                        singlePingItem.singleIntArray[depthPosition + i].toFloat()
                    else
                        0f

                    val r = intValueColor / 255f
                    val g = (intValueColor + 30f)/2f / 255f
                    val b = 34f / 255f
                    val a = 255f / 255f

                    colorFloatArray[i * 4 + 0] = r
                    colorFloatArray[i * 4 + 1] = g
                    colorFloatArray[i * 4 + 2] = b
                    colorFloatArray[i * 4 + 3] = a
                }
            }

            setPositionVertex(positionsVertices)
            // The vertex count tells the renderer how many leading vertices of the reused buffer
            // belong to this ping.
            draw(mvpMatrix, sonarConfigData.pingWidth, fishLocationVerticesSize)

            if (sonarDepthInfo.weedHeight > 0f && sonarConfigData.powerIndex > 2) {
                val weedVertices = FloatArray(12)
                val weedHeight = sonarDepthInfo.weedHeight
                val weedType = sonarDepthInfo.weedType
                // The weed quad is 12 pixels wide, centered on the column, and rises from the
                // bottom y by weedHeight in depth units.
                val weedHalfWidth = deviceWidthInEGLCord * 6
                val weedCenterX = 1f - (baseLineTopDrawLength * (maxPingSize - 1 - pingCount))
                val weedBottomY = 1f - (deviceHeightinEGLCord * maxDepth)
                val weedRightX = weedCenterX + weedHalfWidth
                val weedTopY = weedBottomY + (weedHeight * deviceHeightinEGLCord)
                val weedLeftX = weedCenterX - weedHalfWidth

                // The corners go top-right, bottom-right, bottom-left, top-left, all at z 0.5.
                weedVertices[0] = weedRightX
                weedVertices[1] = weedTopY
                weedVertices[2] = 0.5f

                weedVertices[3] = weedRightX
                weedVertices[4] = weedBottomY
                weedVertices[5] = 0.5f

                weedVertices[6] = weedLeftX
                weedVertices[7] = weedBottomY
                weedVertices[8] = 0.5f

                weedVertices[9] = weedLeftX
                weedVertices[10] = weedTopY
                weedVertices[11] = 0.5f

                weedRenderer.updatePositionVertexCoords(weedVertices)
                weedRenderer.updateWeedViewBitmap(weedType)
                weedRenderer.draw(mvpMatrix)
            }

            pingCount++

            if (playFishSound == 1 && pingCount == pingList.size) {
                resultCallback.playFishSound()
            }
            if (pingCount == pingList.lastIndex) {
                sonarDepthInfo.rangeIndex
            }
            // This runs once per drawn ping, always with the same marker value.
            resultCallback.updateMaxDepth(markerValue)
        }
    }

}
