/*
 * Builds one frame of the flasher strip from the newest sonar ping, uploads it to the
 * FlasherDataRenderer and draws it, then asks the callback for the fish sound if any row
 * qualified. Each row becomes two identical RGBA vertices in a 1000-row buffer. When a bottom
 * depth is known, rows beneath it are painted opaque orange and fish past the bottom cutoff are
 * ignored. Colors are set with setColorVertex before draw, so the draw uses this ping's colors.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewdrawer

import android.graphics.Color
import com.velnevel.fishhunter.core.sonar.SonarPingData
import com.velnevel.fishhunter.core.utils.getBottomCutoffForFindFish
import com.velnevel.fishhunter.feature.sonar.sonarview.RendererCallback
import com.velnevel.fishhunter.feature.sonar.sonarview.SonarConfigData
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.FlasherDataRenderer

fun FlasherDataRenderer.updateDataAndDraw(
    latestSonarPingData: SonarPingData?,
    sonarConfigData: SonarConfigData,
    mvpMatrix: FloatArray,
    resultCallback: RendererCallback,
) {
    // With no ping yet, nothing is drawn and the callback is not called.
    latestSonarPingData ?: return

    val sonarDepthInfo = latestSonarPingData.sonarDepthInfo
    val rawDataArray = latestSonarPingData.singleIntArray

    val depth = sonarDepthInfo.depth
    val rangeIndex = sonarDepthInfo.rangeIndex

    // Row index of the bottom; rows past it are drawn in solid orange
    val bottomCutOffforColor = (depth / ((rangeIndex + 1) * 10) * 1000).toInt()
    // This cutoff is separate from the color one and only limits which fish rows count toward the
    // sound.
    val bottomCutoffForFishPlaySound = getBottomCutoffForFindFish(depth, rangeIndex)

    val fishThreshold = sonarConfigData.fishThreshold

    // Two RGBA vertices per row
    val colorPointsArray = FloatArray(1000 * 8)

    // Any qualifying row sets this to 1; the callback then runs once after drawing, however many
    // rows qualified.
    var playFishSound = 0

    latestSonarPingData.colorIntArray.forEachIndexed { index, intValueColor ->

        val depthFromArray = latestSonarPingData.fishData.fishPositionsArray[index]
        val fishHeightFromArray = latestSonarPingData.fishData.fishMaxIntensityArray[index]
        val intensityValue = rawDataArray[index]

        // Rows with a raw intensity of 14 or less get alpha 0 and stay invisible.
        val alphaColor = if (intensityValue.toInt() > 14) 1f else 0f

        // A depth of zero or less means there is no bottom, so there is no orange band and no
        // lower limit on fish.
        if (depth > 0f) {
            val r = if (index > bottomCutOffforColor) 1f else Color.red(intValueColor) / 255f
            val g =
                if (index > bottomCutOffforColor) 140f / 255f else Color.green(intValueColor) / 255f
            val b = if (index > bottomCutOffforColor) 0f / 255f else Color.blue(intValueColor) / 255f
            val a = if (index > bottomCutOffforColor) 1f else alphaColor

            colorPointsArray[index * 8 + 0] = r
            colorPointsArray[index * 8 + 1] = g
            colorPointsArray[index * 8 + 2] = b
            colorPointsArray[index * 8 + 3] = a
            colorPointsArray[index * 8 + 4] = r
            colorPointsArray[index * 8 + 5] = g
            colorPointsArray[index * 8 + 6] = b
            colorPointsArray[index * 8 + 7] = a


            // The surface reverb bound is exclusive here, so a fish must lie strictly between it
            // and the bottom cutoff.
            if ((depthFromArray > sonarConfigData.surfaceReverb) && depthFromArray < bottomCutoffForFishPlaySound) {
                if (fishHeightFromArray > fishThreshold) {
                    playFishSound = 1
                }
            }
        } else {
            val r = Color.red(intValueColor) / 255f
            val g = Color.green(intValueColor) / 255f
            val b = Color.blue(intValueColor) / 255f
            val a = alphaColor

            colorPointsArray[index * 8 + 0] = r
            colorPointsArray[index * 8 + 1] = g
            colorPointsArray[index * 8 + 2] = b
            colorPointsArray[index * 8 + 3] = a
            colorPointsArray[index * 8 + 4] = r
            colorPointsArray[index * 8 + 5] = g
            colorPointsArray[index * 8 + 6] = b
            colorPointsArray[index * 8 + 7] = a

            if ((depthFromArray > sonarConfigData.surfaceReverb)) {
                if ((fishHeightFromArray > fishThreshold)) {
                    playFishSound = 1
                }
            }
        }
    }

    setColorVertex(colorPointsArray)
    draw(mvpMatrix)


    if (playFishSound == 1) {
        resultCallback.playFishSound()
    }
}
