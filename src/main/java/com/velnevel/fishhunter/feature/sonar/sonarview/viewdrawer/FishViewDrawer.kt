/*
 * Draws the ping history as columns, with the last list entry at the right edge. Each column gets
 * its fish quads, a colored bar from the bottom down to the view's lower edge, and an optional
 * weed mark. Depth maps linearly to vertical position through the marker value, and pixel sizes
 * are scaled by 2/viewWidth and 2/viewHeight. Vertices and colors pass through reused scratch
 * arrays into setPositionVertex, setColorVertex and draw. A fish sound plays only when the last
 * column holds a fish.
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
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.FishViewRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.WeedRenderer
import kotlin.math.max
import kotlin.math.min

fun FishViewRenderer.updateDataAndDraw(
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
    resultCallback: RendererCallback
) {
    val sonarDataV2List = sonarData.syncedV2SonarData.toList()
    // An empty list returns at once, drawing nothing and reporting no max depth.
    val barsToDraw = sonarDataV2List.ifEmpty { null } ?: return

    val barCount = barsToDraw.size
    val maxDepth =  getMarkerValue(sonarData)
    // With maxDepth 9, normalizedMarkerValue is 10 and depth 9 lands at y = 1 - 9*0.2 = -0.8,
    // leaving the lowest tenth of the view empty.
    val normalizedMarkerValue = maxDepth / 0.9f // for bottom space

    val iterator = sonarDataV2List.iterator()

    // These scratch arrays hold up to 1000 vertices, at 3 position floats and 4 color floats each,
    // and are overwritten for every column.
    val tempFishPositionDrawArray = FloatArray(3000)
    val gradientArray = FloatArray(4000)
    val tempFishTwoTrianglesCoord = FloatArray(12)
    var i = 0
    // When isDirectionChanged is true the loop never runs, so no columns are drawn.
    while (iterator.hasNext() && !isDirectionChanged) {
        val sonarBarData = iterator.next()
        val sonarDepthInfo = sonarBarData.sonarDepthInfo
        val dataPointsArray = sonarBarData.singleIntArray
        val lastSonarFishData = sonarBarData.fishData
        val sonarBottomDepth = sonarDepthInfo.depth
        val rangeIndex = sonarDepthInfo.rangeIndex
        val depthPosition = sonarDepthInfo.depthPosition

        val denominatorX = 2f / viewWidth
        val updateInterval = sonarConfigData.pingWidth
        // Each column is pingWidth pixels wide. With pingWidth 4 and viewWidth 800, barSizeX is
        // 0.01, and column i sits (barCount - 1 - i) widths left of x = 1.
        val barSizeX =
            (updateInterval * denominatorX)
        val denominatorY = 2f / normalizedMarkerValue
        val denominator = 2f / viewHeight
        // This flag resets for every column, so only the last column can trigger the sound.
        var startDrawFishBitmap = 0

        val bottomCutoffForFindFish = getBottomCutoffForFindFish(sonarBottomDepth, rangeIndex)
        val sonarThreshold = sonarConfigData.fishThreshold
        if (sonarBottomDepth > 0) {
            // All of the first 1000 fish slots are checked, so both fish arrays need at least 1000
            // entries. A fish exactly at surfaceReverb counts here, and every qualifying fish is
            // drawn.
            for (fishIndex in 0 until 1000) {
                val currentFishPosition = lastSonarFishData.fishPositionsArray[fishIndex]
                val maxIntensity = lastSonarFishData.fishMaxIntensityArray[fishIndex]
                if (currentFishPosition >= sonarConfigData.surfaceReverb
                    && currentFishPosition < bottomCutoffForFindFish
                    && maxIntensity > sonarThreshold
                ) {
                    // The bitmap is updated with the units and this fish's depth before its quad
                    // is set and drawn.
                    fishRenderer.updateFishViewBitmap(fishBitmap, units, currentFishPosition)

                    // Fish quad height and width both scale with the fish size
                    val fishHeightMultiplier = 2.5f

                    val fishSize: Float = lastSonarFishData.fishSizesArray[fishIndex].toFloat()
                    val fishWidth = (fishSize + fishHeightMultiplier)
                    // This is the half-height. Size 2 gives width 4.5, and with viewHeight 900
                    // fishRatio is 4.5*15*2/900 = 0.15, so the quad spans 0.3 around the fish
                    // depth.
                    val fishRatio = (fishWidth * 15f * denominator)
                    val fishLeftX = (1 - (barCount - 1 - i) * barSizeX)
                    val fishTopY = (1 - currentFishPosition * denominatorY) + fishRatio
                    val fishBottomY = (1 - currentFishPosition * denominatorY) - fishRatio
                    val fixRatio = 2
                    // Size 2 with viewWidth 800 extends the quad right by 4.5*30*0.0025*2 = 0.675.
                    val fishRightX =
                        (fishLeftX + ((fishSize + fishHeightMultiplier) * 30f * denominatorX * fixRatio)).toFloat()

                    tempFishTwoTrianglesCoord[0] = fishLeftX
                    tempFishTwoTrianglesCoord[1] = fishTopY
                    tempFishTwoTrianglesCoord[2] = 0.5f  // left top

                    tempFishTwoTrianglesCoord[3] = fishLeftX
                    tempFishTwoTrianglesCoord[4] = fishBottomY
                    tempFishTwoTrianglesCoord[5] = 0.5f  // left bottom

                    tempFishTwoTrianglesCoord[6] = fishRightX
                    tempFishTwoTrianglesCoord[7] = fishBottomY
                    tempFishTwoTrianglesCoord[8] = 0.5f  // right bottom

                    tempFishTwoTrianglesCoord[9] = fishRightX
                    tempFishTwoTrianglesCoord[10] = fishTopY
                    tempFishTwoTrianglesCoord[11] = 0.5f  // right top
                    fishRenderer.updatePositionVertexCoords(tempFishTwoTrianglesCoord)
                    fishRenderer.draw(mvpMatrix)
                    startDrawFishBitmap = 1
                }
            }
        }

        val sonarVerticesCount: Int = when {
            // A zero bottom depth draws a two-vertex vertical line from three pixels above the
            // lower edge down to it, with the same color at both ends.
            sonarBottomDepth == 0.0f -> {
                //Set a line for the bottom object is not detected
                tempFishPositionDrawArray[0] = (1 - (barCount - 1 - i) * barSizeX)
                tempFishPositionDrawArray[1] = (-1 + denominator * 3)
                tempFishPositionDrawArray[2] = 0f
                tempFishPositionDrawArray[3] = tempFishPositionDrawArray[0]
                tempFishPositionDrawArray[4] = -1f
                tempFishPositionDrawArray[5] = 0f

                gradientArray[0] = 235f / 255
                gradientArray[1] = 145 / 255.toFloat()
                gradientArray[2] = 0f
                gradientArray[3] = 1f

                gradientArray[4] = 235f / 255
                gradientArray[5] = 145 / 255.toFloat()
                gradientArray[6] = 0f
                gradientArray[7] = 1f

                2
            }
            else -> {
                // Apply scaling factor to vertexCount calculation
                val tempVertexCount: Int = ((normalizedMarkerValue / sonarBottomDepth - 1) * depthPosition).toInt()
                // The floor of 2 keeps the step below from dividing by zero. A bottom deeper than
                // the marker range makes the raw count negative, which then becomes 2.
                val vertexCount = max(2, min(tempVertexCount, (1000 - depthPosition)))

                val scaledRange = denominatorY * sonarBottomDepth
                // In the example scaledRange is 0.2*5 = 1, so vertex 0 sits at y = 0 and the step
                // (2 - 1)/199 brings vertex 199 to exactly -1.
                val scaledRangeMiddle = ((2f - scaledRange) / (vertexCount - 1))
                for (m in 0 until vertexCount) {
                    val coord1 = m * 3
                    tempFishPositionDrawArray[coord1] = (1 - (barCount - 1 - i) * barSizeX)
                    tempFishPositionDrawArray[coord1 + 1] =
                        (1 - scaledRange - m * (scaledRangeMiddle))
                    tempFishPositionDrawArray[coord1 + 2] = 0f
                    // The column is split in thirds. With 200 vertices, colorIntensity is 66:
                    // vertices 0-65 get the sample + 150 capped at 253, vertices 66-131 the raw
                    // sample, and the rest red 0.
                    val colorIntensity = vertexCount / 3

                    val barR = when {
                        m < colorIntensity -> (dataPointsArray[depthPosition + m].toFloat() + 150f).coerceAtMost(
                            253f
                        )
                        m in colorIntensity until 2 * colorIntensity -> dataPointsArray[depthPosition + m].toFloat()
                        else -> 0f
                    }
                    val coord2 = m * 4

                    gradientArray[coord2] = barR / 255f
                    gradientArray[coord2 + 1] = ((barR + 30f) / 2 / 255f)
                    gradientArray[coord2 + 2] = 34f / 255f
                    gradientArray[coord2 + 3] = 1f
                }
                vertexCount
            }
        }

        // draw receives sonarVerticesCount, so only that many leading vertices belong to this
        // column; later entries keep values from earlier columns.
        setPositionVertex(tempFishPositionDrawArray)
        setColorVertex(gradientArray)
        draw(mvpMatrix, sonarConfigData.pingWidth, sonarVerticesCount)

        // If weed determined and necessary settings is on
        if (sonarDepthInfo.weedHeight > 0f && sonarConfigData.powerIndex > 2) {
            // Draw the weeds
            val depth = sonarBottomDepth
            val sonarWeedHeight = sonarDepthInfo.weedHeight
            val sonarWeedType = sonarDepthInfo.weedType
            val tempWeedTwoTrianglesCoord = FloatArray(12)

            val weedWidthMultiplier = 6
            // The weed quad spans 6 px on either side of the column's left edge and rises
            // weedHeight*denominatorY above the bottom. For example, weedHeight 0.5 with
            // denominatorY 0.2 gives 0.1.
            val weedWidth = weedWidthMultiplier * denominatorX
            val weedLeftX = (1 - (barCount - 1 - i) * barSizeX)
            val weedBottomY = (1 - depth * denominatorY)

            tempWeedTwoTrianglesCoord[0] = weedLeftX + weedWidth
            tempWeedTwoTrianglesCoord[1] = weedBottomY + sonarWeedHeight * denominatorY
            tempWeedTwoTrianglesCoord[2] = 0.5f  // left top

            tempWeedTwoTrianglesCoord[3] = weedLeftX + weedWidth
            tempWeedTwoTrianglesCoord[4] = weedBottomY
            tempWeedTwoTrianglesCoord[5] = 0.5f  // left bottom

            tempWeedTwoTrianglesCoord[6] = weedLeftX - weedWidth
            tempWeedTwoTrianglesCoord[7] = weedBottomY
            tempWeedTwoTrianglesCoord[8] = 0.5f  // right bottom

            tempWeedTwoTrianglesCoord[9] = weedLeftX - weedWidth
            tempWeedTwoTrianglesCoord[10] = tempWeedTwoTrianglesCoord[1]
            tempWeedTwoTrianglesCoord[11] = 0.5f  // right top
            weedRenderer.updatePositionVertexCoords(tempWeedTwoTrianglesCoord)
            weedRenderer.updateWeedViewBitmap(sonarWeedType)
            weedRenderer.draw(mvpMatrix)
        }
        // Because i is incremented before the check, i equals the list size only on the last
        // column.
        i++

        if (startDrawFishBitmap == 1 && i == sonarDataV2List.size) {
            resultCallback.playFishSound()
        }

        if (i == sonarDataV2List.lastIndex) {
            sonarDepthInfo.rangeIndex
        }
        // update latest max depth
        resultCallback.updateMaxDepth(maxDepth)
    }
}
