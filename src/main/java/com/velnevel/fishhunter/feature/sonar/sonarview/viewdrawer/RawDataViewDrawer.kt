/*
 * Draws the scrolling raw sonar history, with each retained ping drawn as one column of 1000
 * colored points and the newest column at the right edge. A snapshot of the synced ping list is
 * taken first, and the oldest pings beyond the visible count are skipped. Every remaining ping
 * reuses the same position and color buffers, which are uploaded and drawn before the next ping
 * overwrites them.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewdrawer

import android.graphics.Color
import com.velnevel.fishhunter.core.sonar.SonarData
import com.velnevel.fishhunter.core.sonar.SonarPingData
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.RawDataRenderer
import java.util.LinkedList
import kotlin.math.ceil

fun RawDataRenderer.updateDataAndDraw(
    sonarData: SonarData,
    viewWidth: Int,
    pingWidth: Int,
    isDirectionChanged: Boolean,
    mvpMatrix: FloatArray
) {

    // The loop runs over this copy, so its length always matches dataListSize.
    val dataList = LinkedList<SonarPingData>(sonarData.syncedV2SonarData)
    val dataListSize = dataList.size
    // For example, 1080 px at 4 px per ping gives 270 columns, each 2/270 wide in GL units.
    val columnSize = ceil(viewWidth.toFloat() / pingWidth).toInt()
    val maxPingCount = minOf(dataListSize, sonarData.maxSizeNeeded)
    var pingIndex = 0
    var pingListCount = 0
    val positionPointsArray = FloatArray(1000 * 2)
    val colorPointsArray = FloatArray(1000 * 3)
    for (pingData in dataList) {
        // The flag cannot change inside the loop, so when it is set nothing at all is drawn.
        if (isDirectionChanged) break
        // Only the newest pings that fit on screen are drawn
        if (pingIndex < dataListSize - maxPingCount) {
            pingIndex++
            continue
        }

        run {
            var elementCount = 0

            val rowSize = 1000
            val colorArray = pingData.colorIntArray

            for (rowIndex in 0 until rowSize) {

                // The last drawn ping (pingListCount = maxPingCount - 1) lands at x = 1, and each
                // older ping sits 2 / columnSize further left.
                val coordinateX = 1f - ((2f / columnSize) * (maxPingCount - 1 - pingListCount))
                // Row 0 maps to y = 1 and row 999 to y = -1, so the buffer is fully overwritten
                // for every ping.
                val coordinateY = 1f - ((2f / (rowSize - 1)) * rowIndex)
                positionPointsArray[elementCount * 2] = coordinateX
                positionPointsArray[elementCount * 2 + 1] = coordinateY

                val intValueColor = colorArray[rowIndex]
                val r = Color.red(intValueColor) / 255f
                val g = Color.green(intValueColor) / 255f
                val b = Color.blue(intValueColor) / 255f

                colorPointsArray[elementCount * 3] = r
                colorPointsArray[elementCount * 3 + 1] = g
                colorPointsArray[elementCount * 3 + 2] = b

                elementCount++
            }

            setPositionVertex(positionPointsArray)
            setColorVertex(colorPointsArray)
            draw(mvpMatrix, pingWidth)


            pingListCount++

        }
        pingIndex++
    }
}
