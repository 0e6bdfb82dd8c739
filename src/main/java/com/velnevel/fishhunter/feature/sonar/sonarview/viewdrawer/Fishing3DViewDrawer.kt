/*
 * Builds and draws one frame of a 3D sonar bottom view from three synchronized ping streams, each
 * feeding one third of the screen width: index 1 feeds the left columns, 0 the middle and 2 the
 * right. updateDataAndDraw takes either the live arrays or a snapshot held in Fishing3DState and
 * picks a window of up to MAX_PING_TO_DRAW pings. It expands each ping into PING_WIDTH rows of 100
 * vertices with interpolated heights, colours by depth band and normals, and collects weed quads
 * and at most one fish quad per ping and third. The buffers go to the data, bottom and weed
 * renderers, and then everything is drawn. Fishing3DState carries the replay flags, the history
 * snapshot and the fish quads, so a paused frame can be redrawn without rebuilding.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewdrawer

import android.graphics.Bitmap
import com.velnevel.fishhunter.core.sonar.Geometry
import com.velnevel.fishhunter.core.sonar.Geometry.Point
import com.velnevel.fishhunter.core.sonar.Geometry.Vector
import com.velnevel.fishhunter.core.sonar.SonarData
import com.velnevel.fishhunter.core.sonar.SonarPingData
import com.velnevel.fishhunter.core.utils.calculateOneRowCoords
import com.velnevel.fishhunter.core.utils.calculateTransitionPoint
import com.velnevel.fishhunter.core.utils.getBottomCutoffForFindFish
import com.velnevel.fishhunter.core.utils.getDepthCoordinates
import com.velnevel.fishhunter.core.utils.getPointCoordinates
import com.velnevel.fishhunter.data.Units
import com.velnevel.fishhunter.feature.sonar.sonarview.Fishing3DState
import com.velnevel.fishhunter.feature.sonar.sonarview.RendererCallback
import com.velnevel.fishhunter.feature.sonar.sonarview.SonarConfigData
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.FishRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.Fishing3DBottomRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.Fishing3DDataRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.WeedFor3DRenderer

// Rows drawn for each ping
private const val PING_WIDTH = 5
// Max number of pings drawn at once
private const val MAX_PING_TO_DRAW = 41

/**
 * Does nothing when fewer than three arrays arrive or the live arrays share fewer than two pings.
 * In live mode every call rebuilds all buffers and may trigger the fish sound. While isStopDrawing
 * is set, the buffers are rebuilt only when isHistorySearching is set; otherwise the saved fish
 * quads and counts are redrawn.
 */
fun Fishing3DDataRenderer.updateDataAndDraw(
    fishing3DBottomRenderer: Fishing3DBottomRenderer,
    fishRenderer: FishRenderer,
    weedFor3DRenderer: WeedFor3DRenderer,
    fishBitmap: Bitmap,
    units: Units,
    viewWidth: Int,
    viewHeight: Int,
    sonarDataArray: Array<SonarData>,
    fishing3DState: Fishing3DState,
    sonarConfigData: SonarConfigData,
    mvpMatrix: FloatArray,
    vtsMatrix: FloatArray,
    lightPosInEyeSpace: FloatArray,
    depthPositionPercentage: Float,
    rendererCallback: RendererCallback
) {
    // Indices 0, 1 and 2 are read below, so fewer arrays leave nothing to draw.
    if (sonarDataArray.size < 3) {
        return;
    }

    val bottomData =  sonarDataArray[0].syncedV2SonarData.toTypedArray()

    val lowerData =  sonarDataArray[1].syncedV2SonarData.toTypedArray()

    val upperData =  sonarDataArray[2].syncedV2SonarData.toTypedArray()

    // use the shortest of the three arrays
    var minimumArraySize = minOf(lowerData.size, upperData.size)
    // Every loop below indexes all three arrays with the same ping index, so the window is bounded
    // by the shortest array; for example, sizes 50, 48 and 52 give 48.
    minimumArraySize = minOf(minimumArraySize, bottomData.size)


    //initialize with empty array, later populated from history
    var sonarPingDataArraysToDraw =  Array<Array<SonarPingData>>(3)
    {
        emptyArray()
    }

    // update Array To Draw And Valid Index
    if (fishing3DState.shouldCaptureCurrentData) {
        // The snapshot is taken once per request because the flag is cleared right after. Later
        // calls keep replaying this history while live data keeps arriving, and currentHistorySize
        // keeps the replay window inside all three arrays.
        fishing3DState.historySonarPingDataArray[0] = bottomData
        fishing3DState.historySonarPingDataArray[1] = lowerData
        fishing3DState.historySonarPingDataArray[2] = upperData
        fishing3DState.currentHistorySize = minimumArraySize
        fishing3DState.shouldCaptureCurrentData = false
    }

    // With one ping the row count (pingIndexLimit - 1) * PING_WIDTH would be zero, and the ping
    // loop reads one ping past the start, so at least two pings are needed. Otherwise nothing at
    // all is drawn this frame.
    if (minimumArraySize > 1)
    {
        // Live mode shows the newest pings: with 50 pings the limit is 41 and the start is 9, so
        // indices 9 to 49 are used.
        var pingIndexLimit = minOf(minimumArraySize, MAX_PING_TO_DRAW)
        var pingIndexStart = maxOf(0,minimumArraySize - MAX_PING_TO_DRAW)

        if(fishing3DState.isStopDrawing)//during replay
        {
            // An empty history size falls back to the live length, so the window math below has a
            // positive size to work from.
            if (fishing3DState.currentHistorySize < 1) {
                fishing3DState.currentHistorySize = minimumArraySize
            }


            pingIndexLimit = minOf(fishing3DState.currentHistorySize,MAX_PING_TO_DRAW)
            // historyIndex is a non-positive scroll offset back from the newest history ping,
            // clamped so the window cannot start before index 0; with currentHistorySize 100 it is
            // kept in -59..0.
            fishing3DState.historyIndex = maxOf(-(fishing3DState.currentHistorySize-MAX_PING_TO_DRAW), minOf(fishing3DState.historyIndex, 0))
            // Start of the replay window: size 100 and historyIndex -10 give 100 - 41 - 10 = 49,
            // so pings 49 to 89 are drawn. When the history holds fewer than MAX_PING_TO_DRAW
            // pings, the outer maxOf pins the start at 0.
            pingIndexStart = maxOf(0, minOf(fishing3DState.currentHistorySize-MAX_PING_TO_DRAW+fishing3DState.historyIndex,fishing3DState.currentHistorySize-MAX_PING_TO_DRAW))

        }

        //calculate no of rows to draw.
        val numOfRowsToDraw = (pingIndexLimit - 1) * PING_WIDTH
        //get ready for the triangle vertex coordinates (x, y, z) * 3 vertices
        val updateProgressVertexCoords = FloatArray(60000) //200 * 100 * 3
        // These buffers are sized for the largest mesh: 40 ping gaps times PING_WIDTH gives 200
        // rows of 100 vertices with three floats each. Vertex (row, col) lives at (row * 100 +
        // col) * 3 in the position, normal and colour buffers alike.
        val updateProgressNormalCoords = FloatArray(60000) //200 * 100 * 3
        val updateProgressColorCoords = FloatArray(60000) // 200 * 100 * 3
        // Holds the last mesh row of 100 vertices, followed by a copy of it dropped to y = -1,
        // with three floats each.
        val updateProgressBottomGridVertexCoords = FloatArray(600) // 2 * 100 * 3

        if(fishing3DState.isStopDrawing)
        {
            // Replay reads the snapshot, which is why the window above is based on
            // currentHistorySize rather than on the live length.
            sonarPingDataArraysToDraw =  fishing3DState.historySonarPingDataArray
        }
        else
        {
            // update Array To Draw And Valid Index
            sonarPingDataArraysToDraw[0] = bottomData
            sonarPingDataArraysToDraw[1] = lowerData
            sonarPingDataArraysToDraw[2] = upperData
        }

        // This is the depth that maps to y = 0: the deepest ping in all three source arrays (not
        // just the window), at least 1, reduced by depthPositionPercentage. For example, a deepest
        // ping of 20 with percentage 0.25 gives 15.
        var maxDepthCutoff = get3DFishingMarkerValue(sonarPingDataArraysToDraw) * (1 - depthPositionPercentage)
        // Scale from depth to view units: y = 1 - depth * depthCutoffCoordinates, so depth 0 sits
        // at the top edge y = 1.
        val depthCutoffCoordinates = 1.0F/maxDepthCutoff
        // Four vertices of three floats per weed, enough for one weed at every vertex of the 200
        // by 100 mesh.
        val updateWeedArray = FloatArray(240000)// 200 * 100 * 12
        var currentNumOfWeeds = 0;
        var currentNumOfFishes = 0
        var shouldPlayFishSound = false

        // When paused and not searching, the buffers uploaded by an earlier call stay in the
        // renderers and only the draw calls below run.
        if(fishing3DState.isStopDrawing && !fishing3DState.isHistorySearching)// do not update rows
        {

        }
        else
        {
            // first column of depth
            var depthRidge: FloatArray  = calculateOneRowCoords(
                getDepthCoordinates(sonarPingDataArraysToDraw[1][pingIndexStart].sonarDepthInfo.depth, maxDepthCutoff),
                getDepthCoordinates(sonarPingDataArraysToDraw[0][pingIndexStart].sonarDepthInfo.depth, maxDepthCutoff),
                getDepthCoordinates(sonarPingDataArraysToDraw[2][pingIndexStart].sonarDepthInfo.depth, maxDepthCutoff)
            )


            // depthRidge holds the 100 heights of one ping row, built from the three depths passed
            // in left (1), middle (0), right (2) order. A ping whose three depths are all exactly
            // 0 gets normals of one tenth length below.
            var shouldUseDirectNormal =
                sonarPingDataArraysToDraw[1][pingIndexStart].sonarDepthInfo.depth == 0f
                        && sonarPingDataArraysToDraw[0][pingIndexStart].sonarDepthInfo.depth == 0f
                        && sonarPingDataArraysToDraw[2][pingIndexStart].sonarDepthInfo.depth == 0f

            // Fish quads are stored in Fishing3DState as four corners of three floats each, so a
            // paused frame can redraw them. At most three fish per ping row are added, far below
            // the 20000 slots.
            val positionVertexCoordsForAllPossibleFish = Array(20000){FloatArray(12)}
            fishing3DState.positionVertexCoordsForSingleFish = positionVertexCoordsForAllPossibleFish
            fishing3DState.fishDepthArraysToDraw  = FloatArray(20000)
            var fishDepthArraysIndex = 0
            var updatePositionVertexIndex = 0
            var updateColorVertexIndex = 0
            var normalVertexIndex = 0
            var gridVertexIndex = 0
            var weedVertexIndex = 0
            // Ping whose data feeds the current row. It advances after rows 0, 5, 10 and so on, so
            // row 0 uses pingIndexStart and rows 1 to 5 use the next ping.
            var currentPingIndex = pingIndexStart

            val numOfColsToDraw = 100
            val lastRowIndex = numOfRowsToDraw - 1
            // Each ping spans PING_WIDTH rows: a row at a multiple of PING_WIDTH takes depthRidge
            // exactly, and the rows between blend from the previous such row toward the next
            // ping's ridge.
            for (rowIndex in 0 until numOfRowsToDraw) {
                for (progressColIndex in 0 until numOfColsToDraw) {

                    /****************************** draw vertex coordinates ***************************/
                    // X goes from -1 to +1 (left to right)
                    var currentXPos: Float = ((-1.0f) + 0.02020202f * (progressColIndex))

                    // Z goes up to 1 for the last row
                    var currentZPos: Float  = 1.0f - ((lastRowIndex-rowIndex).toFloat() * 0.010050251f)

                    // find out which depth will be used for this third of the columns
                    var boatStateDepthDataSeatIndex = 0
                    // Column thirds: 0-33 read array 1, 34-66 array 0 and 67-99 array 2, matching
                    // the order given to calculateOneRowCoords. Column 99 lands at x = -1 + 99 *
                    // 0.02020202 ≈ 1.
                    if(progressColIndex <= 33)
                    {
                        boatStateDepthDataSeatIndex = 1
                    }
                    else if (progressColIndex <= 66)
                    {
                        boatStateDepthDataSeatIndex = 0
                    }
                    else{
                        boatStateDepthDataSeatIndex = 2
                    }

                    // Deal with x-y vertex coordinates
                    updateProgressVertexCoords[updatePositionVertexIndex++] = currentXPos

                    // updatePositionVertexIndex now points at this vertex's y slot, so stepping
                    // back (rowIndex % PING_WIDTH) rows of 300 floats reads the y of the same
                    // column in the last ridge row. For example, row 7 reads row 5 and passes step
                    // 2 of 5 toward the new ridge.
                    val currentYPos: Float = if( rowIndex % PING_WIDTH!=0)//transition point
                    {
                        calculateTransitionPoint(
                            updateProgressVertexCoords[updatePositionVertexIndex - ((rowIndex % PING_WIDTH)*numOfColsToDraw*3)],
                            depthRidge[progressColIndex],
                            PING_WIDTH,
                            rowIndex % PING_WIDTH
                        )
                    }
                    else
                    {
                        depthRidge[progressColIndex]
                    }
                    updateProgressVertexCoords[updatePositionVertexIndex++] = currentYPos

                    // The z spacing of 0.010050251 puts row 0 of a 200-row mesh at 1 - 199 *
                    // 0.010050251 ≈ -1, and the last row is always at z = 1; fewer rows leave the
                    // mesh starting nearer z = 1.
                    updateProgressVertexCoords[updatePositionVertexIndex++] = currentZPos
                    // Converts the height back to depth, so the colour band follows the
                    // interpolated surface rather than the raw ping depth.
                    val depthOfCurrentPoint = getDepthInMetersFromCoordinates(currentYPos, maxDepthCutoff)

                    // Define our colors by defining the red, green, blue color values
                    if( 0.0f <= depthOfCurrentPoint && depthOfCurrentPoint <= 5.0f)
                    {
                        // Bands are tested in order and the first match wins, so a depth exactly
                        // on a boundary such as 5 takes the shallower band.
                        updateProgressColorCoords[updateColorVertexIndex++] = 1.0f
                        updateProgressColorCoords[updateColorVertexIndex++] = 0f
                        updateProgressColorCoords[updateColorVertexIndex++] = 0.372f
                    }
                    else if( 5.0f <= depthOfCurrentPoint && depthOfCurrentPoint <= 10.0f )
                    {
                        updateProgressColorCoords[updateColorVertexIndex++] = 1.0f
                        updateProgressColorCoords[updateColorVertexIndex++] = 0f
                        updateProgressColorCoords[updateColorVertexIndex++] = 0f
                    }

                    else if(  10.0f <= depthOfCurrentPoint && depthOfCurrentPoint <= 15.0f )
                    {
                        updateProgressColorCoords[updateColorVertexIndex++] = 0f
                        updateProgressColorCoords[updateColorVertexIndex++] = 0.843f
                        updateProgressColorCoords[updateColorVertexIndex++] = 0.372f
                    }

                    else if(  10.0f <= depthOfCurrentPoint && depthOfCurrentPoint <= 20.0f)
                    {
                        updateProgressColorCoords[updateColorVertexIndex++] = 0.372f
                        updateProgressColorCoords[updateColorVertexIndex++] = 0.529f
                        updateProgressColorCoords[updateColorVertexIndex++] = 0f
                    }

                    else if(  20.0f <= depthOfCurrentPoint && depthOfCurrentPoint <= 25.0f )
                    {
                        updateProgressColorCoords[updateColorVertexIndex++] = 0.529f
                        updateProgressColorCoords[updateColorVertexIndex++] = 0.529f
                        updateProgressColorCoords[updateColorVertexIndex++] = 0f
                    }

                    else if( 25.0f <= depthOfCurrentPoint && depthOfCurrentPoint <= 30.0f )
                    {
                        updateProgressColorCoords[updateColorVertexIndex++] = 0.686f
                        updateProgressColorCoords[updateColorVertexIndex++] = 0f
                        updateProgressColorCoords[updateColorVertexIndex++] = 0.686f
                    }

                    else if( 30.0f <= depthOfCurrentPoint && depthOfCurrentPoint <= 35f )
                    {
                        updateProgressColorCoords[updateColorVertexIndex++] = 0.372f
                        updateProgressColorCoords[updateColorVertexIndex++] = 0f
                        updateProgressColorCoords[updateColorVertexIndex++] = 0.686f
                    }

                    else if( 35.0f <= depthOfCurrentPoint && depthOfCurrentPoint <= 40.0f )
                    {
                        updateProgressColorCoords[updateColorVertexIndex++] = 0f
                        updateProgressColorCoords[updateColorVertexIndex++] = 0.529f
                        updateProgressColorCoords[updateColorVertexIndex++] = 1f
                    }

                    else// deeper than 40m or negative
                    {
                        updateProgressColorCoords[updateColorVertexIndex++] = 0f
                        updateProgressColorCoords[updateColorVertexIndex++] = 0f
                        updateProgressColorCoords[updateColorVertexIndex++] = 0.843f
                    }

                    // calculate depth normal of the previous row
                    if (rowIndex > 0 ) {
                        // Normals lag one row: while visiting row r, the normal of row r - 1 is
                        // written, because it needs row r's vertex in the same column, which was
                        // just stored. The normal index therefore trails the position index by
                        // 300, and each normal lands in its own row's slot.
                        val previousRowIndex = rowIndex - 1
                        //calculate normal
                        val pointT: Point = getPointCoordinates(updateProgressVertexCoords, previousRowIndex+1, progressColIndex)
                        val pointU: Point = getPointCoordinates(updateProgressVertexCoords, previousRowIndex, progressColIndex-1)
                        val pointV: Point = getPointCoordinates(updateProgressVertexCoords, previousRowIndex, progressColIndex+1)
                        val pointW: Point = getPointCoordinates(updateProgressVertexCoords, previousRowIndex-1, progressColIndex)
                        // T and W are the neighbours in the row direction and U and V the left and
                        // right neighbours; the normal is the normalized cross product of these
                        // two tangents.
                        val UV: Vector = Geometry.vectorBetween(pointV, pointU)
                        val WT: Vector = Geometry.vectorBetween(pointT, pointW)
                        //The cross product of two vectors
                        //The cross product results in another vector that is perpendicular to both input vectors.
                        //Given vectors v1 and v2, the cross product			 	     v1 × v2
                        //gives the third perpendicular vector.
                        val imaginedNormal = Geometry.crossProduct(WT, UV)
                        val unitNormal = Geometry.normalize(imaginedNormal)
                        // A ping whose three depths are all zero stores a normal of one tenth
                        // length instead of unit length.
                        if(shouldUseDirectNormal)
                        {
                            updateProgressNormalCoords[normalVertexIndex++] = unitNormal.x/10
                            updateProgressNormalCoords[normalVertexIndex++] = unitNormal.y/10
                            updateProgressNormalCoords[normalVertexIndex++] = unitNormal.z/10
                        }
                        else
                        {
                            updateProgressNormalCoords[normalVertexIndex++] = unitNormal.x
                            updateProgressNormalCoords[normalVertexIndex++] = unitNormal.y
                            updateProgressNormalCoords[normalVertexIndex++] = unitNormal.z
                        }

                        // The last row has no following row to produce its normal, so it is
                        // computed here from the left neighbour and the previous row. It is
                        // written at the position index, which is the last row's own slot in the
                        // normal buffer.
                        if(rowIndex == lastRowIndex)//last Row
                        {
                            //calculate normal
                            val pointT: Point = getPointCoordinates(updateProgressVertexCoords, rowIndex, progressColIndex)
                            val pointU: Point = getPointCoordinates(updateProgressVertexCoords, rowIndex, progressColIndex-1)
                            val pointV: Point = getPointCoordinates(updateProgressVertexCoords, rowIndex, progressColIndex)
                            val pointW: Point = getPointCoordinates(updateProgressVertexCoords, rowIndex-1, progressColIndex)
                            val UV: Vector = Geometry.vectorBetween(pointV, pointU)
                            val WT: Vector = Geometry.vectorBetween(pointT, pointW)
                            val imaginedNormal = Geometry.crossProduct(WT, UV)
                            val unitNormal = Geometry.normalize(imaginedNormal)
                            if(shouldUseDirectNormal)
                            {
                                updateProgressNormalCoords[updatePositionVertexIndex - 3] = unitNormal.x/10
                                updateProgressNormalCoords[updatePositionVertexIndex - 2] = unitNormal.y/10
                                updateProgressNormalCoords[updatePositionVertexIndex - 1] = unitNormal.z/10
                            }
                            else
                            {
                                updateProgressNormalCoords[updatePositionVertexIndex - 3] = unitNormal.x
                                updateProgressNormalCoords[updatePositionVertexIndex - 2] = unitNormal.y
                                updateProgressNormalCoords[updatePositionVertexIndex - 1] = unitNormal.z
                            }

                        }

                    }



                    /****************************** draw grid coordinates ***************************/
                    if( rowIndex==lastRowIndex)//last Row
                    {
                        // Copies each last-row vertex into the first half of the grid buffer; the
                        // closing loop after the mesh reads them back by column.
                        updateProgressBottomGridVertexCoords[gridVertexIndex++] = updateProgressVertexCoords[updatePositionVertexIndex-3]
                        updateProgressBottomGridVertexCoords[gridVertexIndex++] = updateProgressVertexCoords[updatePositionVertexIndex-2]
                        updateProgressBottomGridVertexCoords[gridVertexIndex++] = updateProgressVertexCoords[updatePositionVertexIndex-1]
                    }

                    ///////////// draw Weed to 3D array //////////////////////
                    if (sonarPingDataArraysToDraw[boatStateDepthDataSeatIndex][currentPingIndex].sonarDepthInfo.weedHeight > 0f
                        && progressColIndex % (6 + (rowIndex %2)*2) == 0) {

                        // scale of one pixel in view coordinates
                        val weedHorizontalScaledUnits =  2f/(viewWidth-1)
                        // A weed is placed when this third's ping has weed: on even rows at every
                        // sixth column and on odd rows at every eighth. Its half width is 45
                        // pixels in view units, for example 45 * 2/(1080-1) ≈ 0.083 on a
                        // 1080-pixel-wide view.
                        val weed: Float = 45 * weedHorizontalScaledUnits
                        // Weed height in depth units, scaled with the same factor as depth, so the
                        // weed rises from the surface vertex in view units.
                        val weedLifting: Float = sonarPingDataArraysToDraw[boatStateDepthDataSeatIndex][currentPingIndex].sonarDepthInfo.weedHeight * depthCutoffCoordinates

                        // The four corners form a quad, with x clamped to -1..1 so edge weeds stay
                        // inside the view; the corner order starts on the right for even columns.
                        if (progressColIndex % 2 == 0) {
                            updateWeedArray[weedVertexIndex++]  = maxOf(-1f, minOf(currentXPos + weed, 1f))
                            updateWeedArray[weedVertexIndex++] = currentYPos + weedLifting
                            updateWeedArray[weedVertexIndex++] = currentZPos
                            updateWeedArray[weedVertexIndex++] = maxOf(-1f, minOf(currentXPos + weed, 1f))
                            updateWeedArray[weedVertexIndex++] = currentYPos
                            updateWeedArray[weedVertexIndex++] = currentZPos
                            updateWeedArray[weedVertexIndex++]  = maxOf(-1f, minOf(currentXPos - weed, 1f))
                            updateWeedArray[weedVertexIndex++] = currentYPos
                            updateWeedArray[weedVertexIndex++] = currentZPos
                            updateWeedArray[weedVertexIndex++] = maxOf(-1f, minOf(currentXPos - weed, 1f))
                            updateWeedArray[weedVertexIndex++] = currentYPos + weedLifting
                            updateWeedArray[weedVertexIndex++] = currentZPos
                        } else {
                            updateWeedArray[weedVertexIndex++] = maxOf(-1f, minOf(currentXPos - weed, 1f))
                            updateWeedArray[weedVertexIndex++] = currentYPos + weedLifting
                            updateWeedArray[weedVertexIndex++] = currentZPos
                            updateWeedArray[weedVertexIndex++] = maxOf(-1f, minOf(currentXPos - weed, 1f))
                            updateWeedArray[weedVertexIndex++] = currentYPos
                            updateWeedArray[weedVertexIndex++] = currentZPos
                            updateWeedArray[weedVertexIndex++] = maxOf(-1f, minOf(currentXPos + weed, 1f))
                            updateWeedArray[weedVertexIndex++] = currentYPos
                            updateWeedArray[weedVertexIndex++] = currentZPos
                            updateWeedArray[weedVertexIndex++] = maxOf(-1f, minOf(currentXPos + weed, 1f))
                            updateWeedArray[weedVertexIndex++] = currentYPos + weedLifting
                            updateWeedArray[weedVertexIndex++] = currentZPos

                        }
                        // This count is handed to WeedFor3DRenderer, which is given only the
                        // filled part of updateWeedArray to draw.
                        currentNumOfWeeds++
                    }

                    ///////////// draw Weed to 3D array End//////////////////////

                    ///////////// draw Fishes to 3D array //////////////////////
                    if((rowIndex % PING_WIDTH) ==0) {
                        // Fish are looked for only on rows that start a ping, in one column inside
                        // each third, so each ping adds at most three fish.
                        if( progressColIndex == 16
                            || progressColIndex == 48
                            || progressColIndex == 80
                        )// one fish column per depth seat
                        {
                            //fish
                            val pingBottomDepth = sonarPingDataArraysToDraw[boatStateDepthDataSeatIndex][currentPingIndex].sonarDepthInfo.depth
                            val pingRangeIndex = sonarPingDataArraysToDraw[boatStateDepthDataSeatIndex][currentPingIndex].sonarDepthInfo.rangeIndex

                            // A ping without a positive bottom depth adds no fish.
                            if (pingBottomDepth > 0) {
                                val depthBottomCutOff = getBottomCutoffForFindFish(
                                    pingBottomDepth, pingRangeIndex)

                                //configurable threshold
                                val savedFishThreshold = sonarConfigData.fishThreshold

                                // Scans the 1000 candidate slots and keeps the first one that lies
                                // below surfaceReverb, above the bottom cutoff and above the
                                // intensity threshold; the break below ends the scan after that
                                // fish.
                                for (fishArrayPosition in 0..999) {
                                    val fishDepth = sonarPingDataArraysToDraw[boatStateDepthDataSeatIndex][currentPingIndex].fishData.fishPositionsArray[fishArrayPosition]
                                    val fishIntensity = sonarPingDataArraysToDraw[boatStateDepthDataSeatIndex][currentPingIndex].fishData.fishMaxIntensityArray[fishArrayPosition]

                                    if (fishDepth > sonarConfigData.surfaceReverb
                                        && fishDepth < depthBottomCutOff
                                        && fishIntensity > savedFishThreshold
                                    ) {

                                        // The fish depth and its quad share fishDepthArraysIndex,
                                        // and the draw loop pairs them by that index.
                                        fishing3DState.fishDepthArraysToDraw[fishDepthArraysIndex] = fishDepth

                                        val fishSize = sonarPingDataArraysToDraw[boatStateDepthDataSeatIndex][currentPingIndex].fishData.fishSizesArray[fishArrayPosition]

                                        //(1/viewSize) is the scaled of 1 pixel according to its position screen coordinator
                                        val fishHorizontalScaledUnits =  2f/(viewWidth-1)
                                        val fishVerticalScaledUnits =  2f/(viewHeight-1)

                                        // Half width is 120 pixels plus 60 per size unit and half
                                        // height is 90 plus 45 per size unit, converted to view
                                        // units; size 1 on a 1080-pixel width gives 180 * 2/1079 ≈
                                        // 0.33.
                                        var fishHalfWidth = (fishHorizontalScaledUnits) * (120 + (fishSize * 60))
                                        var fishHalfHeight = (fishVerticalScaledUnits) * (90 + (fishSize * 45))


                                        //fish
                                        val fishZPos: Float  = currentZPos
                                        val fishXPos = currentXPos
                                        var fishYPos: Float
                                        // Same depth-to-y mapping as the mesh; for example, depth
                                        // 6 with cutoff 15 gives y = 0.6.
                                        fishYPos = 1.0f - (fishDepth * depthCutoffCoordinates)

                                        // A fish computed below the surface at this vertex is
                                        // lifted to 0.1 above it.
                                        if(fishYPos < currentYPos)// keep the fish above the bottom surface
                                        {
                                            fishYPos = currentYPos + 0.1f
                                        }

                                        // Quad corners are top-left, bottom-left, bottom-right and
                                        // top-right, with the fish's y as the bottom edge and the
                                        // quad extending upward.
                                        positionVertexCoordsForAllPossibleFish[fishDepthArraysIndex][0] = fishXPos - fishHalfWidth
                                        positionVertexCoordsForAllPossibleFish[fishDepthArraysIndex][1] = fishYPos + fishHalfHeight
                                        positionVertexCoordsForAllPossibleFish[fishDepthArraysIndex][2] = fishZPos

                                        positionVertexCoordsForAllPossibleFish[fishDepthArraysIndex][3] = fishXPos - fishHalfWidth
                                        positionVertexCoordsForAllPossibleFish[fishDepthArraysIndex][4] = fishYPos
                                        positionVertexCoordsForAllPossibleFish[fishDepthArraysIndex][5] = fishZPos

                                        positionVertexCoordsForAllPossibleFish[fishDepthArraysIndex][6] = fishXPos + fishHalfWidth
                                        positionVertexCoordsForAllPossibleFish[fishDepthArraysIndex][7] = fishYPos
                                        positionVertexCoordsForAllPossibleFish[fishDepthArraysIndex][8] = fishZPos

                                        positionVertexCoordsForAllPossibleFish[fishDepthArraysIndex][9] = fishXPos + fishHalfWidth
                                        positionVertexCoordsForAllPossibleFish[fishDepthArraysIndex][10] = fishYPos + fishHalfHeight
                                        positionVertexCoordsForAllPossibleFish[fishDepthArraysIndex][11] = fishZPos

                                        fishDepthArraysIndex++
                                        currentNumOfFishes++

                                        if (rowIndex > numOfRowsToDraw - PING_WIDTH - 1) {
                                            // Only fish on the last ping row trigger the sound;
                                            // with 200 rows, row 195 is the only ping-start row
                                            // above 194.
                                            shouldPlayFishSound = true
                                        }

                                        break
                                    }
                                }
                            }
                        }

                    }
                } // end of x-axis pixel loop
                // move on to the next ping every PING_WIDTH rows
                if (rowIndex % PING_WIDTH == 0)
                {
                    // The advance happens after the ping-boundary row is drawn, so the following
                    // transition rows and the next boundary row use the new ridge. With a limit of
                    // 41, the index ends at pingIndexStart + 40, the last ping of the window.
                    currentPingIndex++
                    depthRidge = calculateOneRowCoords(
                        getDepthCoordinates(sonarPingDataArraysToDraw[1][currentPingIndex].sonarDepthInfo.depth, maxDepthCutoff),
                        getDepthCoordinates(sonarPingDataArraysToDraw[0][currentPingIndex].sonarDepthInfo.depth, maxDepthCutoff),
                        getDepthCoordinates(sonarPingDataArraysToDraw[2][currentPingIndex].sonarDepthInfo.depth, maxDepthCutoff)
                    )

                    // The flag for the newest ping remains after the loop and decides the marker
                    // value below.
                    shouldUseDirectNormal = sonarPingDataArraysToDraw[1][currentPingIndex].sonarDepthInfo.depth == 0f
                            && sonarPingDataArraysToDraw[0][currentPingIndex].sonarDepthInfo.depth == 0f
                            && sonarPingDataArraysToDraw[2][currentPingIndex].sonarDepthInfo.depth == 0f
                }
            }


            // bottom grid coordinates
            // repeat the last row at y = -1 to close the bottom
            if( numOfRowsToDraw > 0 ) {
                // Second half of the grid: each last-row vertex again, with y forced to -1, giving
                // the edge that closes the mesh down to the bottom of the view.
                for (index in 0 until numOfColsToDraw)
                {
                    updateProgressBottomGridVertexCoords[gridVertexIndex++] = updateProgressBottomGridVertexCoords[index*3]
                    updateProgressBottomGridVertexCoords[gridVertexIndex++] = -1f
                    updateProgressBottomGridVertexCoords[gridVertexIndex++] = updateProgressBottomGridVertexCoords[index*3 + 2]
                }
            }

            if(shouldUseDirectNormal)
            {
                // The marker is 0 when the last ping read has all three depths at 0; otherwise it
                // is the depth cutoff used for this frame.
                fishing3DState.fishing3DMarkerValue =  0f
            }
            else
            {
                fishing3DState.fishing3DMarkerValue =  maxDepthCutoff
            }
            // Hands the built buffers to the renderers; this is the only path that refreshes them,
            // so paused frames reuse what was last uploaded.
            updatePositionVertices(updateProgressVertexCoords)
            updateIndexArray(numOfRowsToDraw)
            updateNormalArray(updateProgressNormalCoords)
            updateColorArray(updateProgressColorCoords)
            fishing3DBottomRenderer.updateMapGrid(updateProgressBottomGridVertexCoords)
            weedFor3DRenderer.updateMapGrid(updateWeedArray,currentNumOfWeeds)
            // Counts are saved so that paused frames draw the same number of weeds and fish.
            fishing3DState.currentNumOfWeeds = currentNumOfWeeds
            fishing3DState.currentNumOfFishes = currentNumOfFishes




            // After a history jump, currentPingIndex is the last ping of the window, for example
            // 49 for a start of 9 and a limit of 41. Its three depths are reported, and the flag
            // is cleared so this update runs once per search.
            if(fishing3DState.isHistorySearching)
            {
                var allNewDepth =  FloatArray(3){0f}

                allNewDepth[0] = sonarPingDataArraysToDraw[0][currentPingIndex].sonarDepthInfo.depth
                allNewDepth[1] = sonarPingDataArraysToDraw[1][currentPingIndex].sonarDepthInfo.depth
                allNewDepth[2] = sonarPingDataArraysToDraw[2][currentPingIndex].sonarDepthInfo.depth

                rendererCallback.updateCurrentDepthDisplay(
                    allNewDepth
                )

                fishing3DState.isHistorySearching = false
            }
        }

        // Drawn on every call with whatever buffers were last uploaded; the colour code is passed
        // as its ordinal.
        draw(mvpMatrix, vtsMatrix, lightPosInEyeSpace, sonarConfigData.fishing3dColorCode.ordinal)
        fishing3DBottomRenderer.draw(mvpMatrix)

        // Paused frames use the saved counts because the local counts stay 0 when the rebuild was
        // skipped.
        if(fishing3DState.isStopDrawing)
        {
            weedFor3DRenderer.draw(mvpMatrix,fishing3DState.currentNumOfWeeds)

            for (index in 0 until fishing3DState.currentNumOfFishes)
            {
                // Each fish sets the shared FishRenderer's bitmap and quad in turn before being
                // drawn.
                fishRenderer.updateFishViewBitmap(fishBitmap, units, fishing3DState.fishDepthArraysToDraw[index])
                fishRenderer.updatePositionVertexCoords(fishing3DState.positionVertexCoordsForSingleFish[index])
                fishRenderer.draw(mvpMatrix)
            }
        }
        else
        {
            weedFor3DRenderer.draw(mvpMatrix,currentNumOfWeeds)

            for (index in 0 until currentNumOfFishes)
            {
                fishRenderer.updateFishViewBitmap(fishBitmap, units, fishing3DState.fishDepthArraysToDraw[index])
                fishRenderer.updatePositionVertexCoords(fishing3DState.positionVertexCoordsForSingleFish[index])
                fishRenderer.draw(mvpMatrix)
            }

            // The sound is played only in live mode.
            if(shouldPlayFishSound)
            {
                rendererCallback.playFishSound()
            }

        }
    }


}

/**
 * Returns the deepest depth across every ping of all three arrays, with empty arrays counting as
 * 0. The result is at least 1, so the cutoff derived from it is not zero before
 * depthPositionPercentage is applied.
 */
private fun get3DFishingMarkerValue(sonarPingDataArray: Array<Array<SonarPingData>>) : Float
{
    val maxDepth: Float = sonarPingDataArray.maxOf { pingDataArray ->
        when {
            pingDataArray.isEmpty() -> 0f
            else -> pingDataArray.maxOf { it.sonarDepthInfo.depth  }
        }
    }

    //must > 0f
    val maxDepthCutoff = maxOf(1.0F ,maxDepth)

    return maxDepthCutoff
}

/**
 * Inverse of y = 1 - depth / bottomMarkerValue, giving depth = (1 - y) * bottomMarkerValue; for
 * example, y = 0.5 with marker 20 gives 10.
 */
private fun getDepthInMetersFromCoordinates(coordinates: Float, bottomMarkerValue: Float): Float
{
    val remainingCoordinates =  (1f - coordinates)//dividend
    val depth: Float = (remainingCoordinates/ (1f/bottomMarkerValue))

    return depth
}
