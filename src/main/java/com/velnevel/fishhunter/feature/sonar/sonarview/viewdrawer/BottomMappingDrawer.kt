/*
 * Turns the depth samples of three sonar streams into a 3D height field, side walls, weed quads
 * and overlay rulers, and draws them through the given renderers. The entry point,
 * updateDataAndDraw, rebuilds and uploads every vertex array only while
 * bottomMappingState.shouldRedrawBottomMapping is set, then clears the flag. Later calls redraw
 * from the data the renderers already hold and from values the rebuild left in bottomMappingState.
 * The two private helpers feed the rebuild: one copies each stream's depth records into an array,
 * and the other finds the smallest and largest positive depth across all three streams. Derived
 * values such as edge heights, the highest drawn point and depth grid labels go into
 * bottomMappingState, so the overlays and the zoom-out scale can use them on every frame.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewdrawer

import com.velnevel.fishhunter.core.sonar.Geometry
import com.velnevel.fishhunter.core.sonar.SonarData
import com.velnevel.fishhunter.core.sonar.SonarDepthInfo
import com.velnevel.fishhunter.core.utils.calculateOneRowCoords
import com.velnevel.fishhunter.core.utils.calculateTransitionPoint
import com.velnevel.fishhunter.core.utils.getDepthCoordinates
import com.velnevel.fishhunter.core.utils.getPointCoordinates
import com.velnevel.fishhunter.data.BottomMappingColorCode
import com.velnevel.fishhunter.data.Units
import com.velnevel.fishhunter.feature.sonar.sonarview.BottomMappingState
import com.velnevel.fishhunter.feature.sonar.sonarview.RendererCallback
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.BottomMappingColorLegendRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.BottomMappingColorLegendTextRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.BottomMappingDataRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.BottomMappingDepthGridRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.BottomMappingDepthGridTextRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.BottomMappingFrontRulerRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.BottomMappingFrontRulerTextRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.BottomMappingRulerLayoutRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.BottomMappingRulerTextRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.BottomMappingSideWallRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.WeedFor3DRenderer
import timber.log.Timber
import kotlin.math.abs

/**
 * Number of entries read from the front of sonarDataArray; the caller must pass at least this
 * many, and each one supplies one third of the surface width.
 */
private const val NUM_OF_TRANSDUCER_BOTTOM_MAPPING = 3


/**
 * Draws the bottom map for one frame. A redraw pass lays the surface out as 100 columns (x from -1
 * to 1) by numOfRowToDrawForMapping rows (z from -1 to 1). Columns 0..33 follow stream 1, columns
 * 34..66 stream 0 and columns 67..99 stream 2. Consecutive depth samples are samplingRate rows
 * apart, and the rows between them are interpolated. Both branches draw in the same order:
 * surface, side wall, rulers, depth grid, weeds, depth grid text, color legend. updateMvpMatrix
 * runs before the first draw, so a zoom change applies in the same frame.
 */
fun BottomMappingDataRenderer.updateDataAndDraw(
    weedFor3DRenderer: WeedFor3DRenderer,
    bottomMappingSideWallRenderer: BottomMappingSideWallRenderer,
    bottomMappingRulerLayoutRenderer: BottomMappingRulerLayoutRenderer,
    bottomMappingRulerTextRenderer: BottomMappingRulerTextRenderer,
    bottomMappingFrontRulerRenderer: BottomMappingFrontRulerRenderer,
    bottomMappingFrontRulerTextRenderer: BottomMappingFrontRulerTextRenderer,
    bottomMappingDepthGridRenderer: BottomMappingDepthGridRenderer,
    bottomMappingDepthGridTextRenderer: BottomMappingDepthGridTextRenderer,
    bottomMappingColorLegendRenderer: BottomMappingColorLegendRenderer,
    bottomMappingColorLegendTextRenderer: BottomMappingColorLegendTextRenderer,
    backgroundStaticMatrix: FloatArray,
    mvpMatrix: FloatArray,
    vtsMatrix: FloatArray,
    lightPosInEyeSpace: FloatArray,
    viewWidth: Int,
    sonarDataArray: Array<SonarData>,
    units: Units,
    bottomMappingState: BottomMappingState,
    depthPositionPercentage: Float,
    rendererCallback: RendererCallback,
    updateMvpMatrix: () -> Unit,
) {
    // Redraw pass: everything below recomputes geometry from sonarDataArray. The flag is cleared
    // only after the surface draw, so an early return leaves it set and the next call tries again.
    if (bottomMappingState.shouldRedrawBottomMapping) {
        // One depth-info array per stream, in stream order 0, 1, 2.
        val allStartingPointList = Array(NUM_OF_TRANSDUCER_BOTTOM_MAPPING) {
            sonarDataArray[it].toSonarDepthInfoArray()
        }
        allStartingPointList.forEach {
            // This returns from the whole function, not just the lambda. So nothing at all is
            // drawn this frame when any stream has fewer than two entries, because
            // toSonarDepthInfoArray yields an empty array then.
            if (it.isEmpty()) return
        }
        // The shortest stream bounds how many samples can be used, so every index up to
        // maxDrawingWidth is valid in all three arrays.
        val minDrawingWidth = allStartingPointList.minOf { it.size }
        val maxDrawingWidth = minDrawingWidth - 1

        // Integer rows per depth sample. Each array holds at least two entries, so maxDrawingWidth
        // is at least 1. Example: 21 entries give maxDrawingWidth 20 and samplingRate 10; 31
        // entries give 30 and 6.
        val samplingRate = 200 / maxDrawingWidth

        // Smallest and largest positive depth across all three streams, or (0, 0) when no depth is
        // positive. They are stored in state so the non-redraw branch can still label the color
        // legend.
        val (minDepth, maxDepth) = allStartingPointList.get3DBottomMarkerValue()
        bottomMappingState.minDepth = minDepth
        bottomMappingState.maxDepth = maxDepth

        // Depth to display YES weed
        val minDepthCoordWithWeed =  getDepthCoordinates(minDepth, maxDepth * (1 - depthPositionPercentage))
        // Both coordinates use the same scale, maxDepth reduced by depthPositionPercentage. The
        // state copy of minDepthCoordWithWeed starts here and is later raised only by weed tips.
        // The local value stays fixed and anchors the color ramps.
        bottomMappingState.maxDepthCoord = getDepthCoordinates(maxDepth, maxDepth * (1 - depthPositionPercentage))
        bottomMappingState.minDepthCoordWithWeed = minDepthCoordWithWeed
        // samplingRate is the floor of 200 / maxDrawingWidth, so the product never exceeds 200 and
        // the cap never lowers it. For example, 20 samples at rate 10 give 200 rows, and 30
        // samples at rate 6 give 180. Whenever samplingRate is positive the product is at least
        // 101, which keeps numOfRowToDrawForMapping / 10 above zero in the grid tests below.
        bottomMappingState.numOfRowToDrawForMapping = (200).coerceAtMost(maxDrawingWidth * samplingRate) // at most 200 rows
        // Holds 15 labels: five label rows times the three columns picked in the height grid step.
        bottomMappingState.heightGridInMeterArray = FloatArray(15)

        // Midpoint between the fixed top coordinate and maxDepthCoord. The next line takes the
        // midpoint between that value and maxDepthCoord, a quarter of the span from maxDepthCoord.
        // Both points anchor the color ramps.
        val minDepthMiddleCoordWithWeed = minDepthCoordWithWeed - ((minDepthCoordWithWeed - bottomMappingState.maxDepthCoord) / 2)
        val minDepthMiddleMiddleCoordWithWeed = minDepthMiddleCoordWithWeed - ((minDepthMiddleCoordWithWeed - bottomMappingState.maxDepthCoord) / 2)

        var zPosition: Float
        var xPosition: Float
        var yPosition: Float
        var xPositionForWeed: Float
        var yPositionForWeed: Float
        var indexPointCoords = 0
        var indexNormal = 0
        var currentCell = 0
        var currentVertexNum : Int
        var currentIndexDepthInfo = 0

        // Three floats per point: 100 points times at most 200 rows times 3 is exactly 60000, so
        // the same size fits the positions, the normals and the colors.
        val pointCoordsArray = FloatArray(60000)
        val normalArray = FloatArray(60000)
        val colorValueArray = FloatArray(60000)
        // Perimeter vertex count of the top surface: 100 on the first row, 100 on the last row,
        // two per middle row, plus row 0's point 0 written a second time to close the ring. That
        // totals 2 * rows + 197, which is 597 for 200 rows. The array holds twice that many xyz
        // triples, so the bottom copy fits after the top ring.
        val sideVertexNum = (bottomMappingState.numOfRowToDrawForMapping + 100) * 2 - 3
        val sideVertexArray = FloatArray(sideVertexNum * 2 * 3)
        var indexSideVertexArrayForward = 0
        // Forward writes fill the ring from the start as x, y, z. Backward writes fill from the
        // end of the top half as z, y, x. As a result the whole top half reads as x, y, z triples
        // in order.
        var indexSideVertexArrayBackward = sideVertexNum * 3 - 1
        var indexHeightGrid = 0
        var indexMinDepthCoordWithWeed = 0
        // Converts 45 units of viewWidth into the -1..1 range. Example: viewWidth 1081 gives 2 /
        // 1080 * 45 ≈ 0.083.
        val spaceBetweenWeedDrawn = 2f / (viewWidth - 1) * 45f // half width of a single weed
        // Highest y, weed tips included, seen since the last entry was stored into
        // minDepthCoordWithWeedArray.
        var minDepthCoordWithWeedPerRow = 0f

        // weed related variable
        val weedVertexArray = FloatArray(240000)
        // Each weed takes four vertices of three floats, so twelve floats per quad.
        var indexWeed = 0

        Timber.d("num Of rows to Draw: %s", bottomMappingState.numOfRowToDrawForMapping)

        // Surface heights for the first sample. The arguments are ordered stream 1, 0, 2, matching
        // the left, middle and right column thirds chosen in the when below.
        var pointCoordsPerRowArray = calculateOneRowCoords(
            getDepthCoordinates(allStartingPointList[1][0].depth, maxDepth * (1 - depthPositionPercentage)),
            getDepthCoordinates(allStartingPointList[0][0].depth, maxDepth * (1 - depthPositionPercentage)),
            getDepthCoordinates(allStartingPointList[2][0].depth, maxDepth * (1 - depthPositionPercentage))
        )

        // populate number of points: 100 (row - x axis) * number of rows
        // populate normal (n0,n1,n2): 100 (row - x axis) * number of rows
        for (row in 0 until bottomMappingState.numOfRowToDrawForMapping) { //row is z coordinate
            // Spreads the rows evenly from z = -1 at row 0 to z = 1 at the last row.
            zPosition = -1 + row * (2f / (bottomMappingState.numOfRowToDrawForMapping - 1))

            (0..99).forEach { pointInRow ->
                xPosition = -1 + pointInRow * (2f / 99)  // (x,current y from rows of samples, currentZ)
                pointCoordsArray[indexPointCoords++] = xPosition
                // rows between two samples are interpolated from the last sampled row
                val rowInSample = row % samplingRate
                // indexPointCoords has just moved past x, so it points at this point's y slot.
                // Stepping back rowInSample * 100 * 3 floats lands on the same column's y in the
                // last sampled row. That value is blended toward the next sample's heights in
                // pointCoordsPerRowArray, by rowInSample steps out of samplingRate. Example: at
                // rate 10, row 13 blends row 10 toward the sample reached at row 20, step 3.
                yPosition = if (rowInSample != 0) {
                    calculateTransitionPoint(
                        pointCoordsArray[indexPointCoords - rowInSample * 100 * 3],
                        pointCoordsPerRowArray[pointInRow],
                        samplingRate,
                        rowInSample
                    )
                } else {
                    pointCoordsPerRowArray[pointInRow]
                }
                pointCoordsArray[indexPointCoords++] = yPosition
                pointCoordsArray[indexPointCoords++] = zPosition
                // Picks which stream's depth record applies to this column. maxDepthCoordAtEdge[1]
                // and [2] track the lowest y on the left and right thirds; each keeps the smaller
                // of its stored value and yPosition, across all rows.
                when (pointInRow) {
                    in 0..33 -> {
                        bottomMappingState.maxDepthCoordAtEdge[1] = if (yPosition < bottomMappingState.maxDepthCoordAtEdge[1]) yPosition else bottomMappingState.maxDepthCoordAtEdge[1]
                        currentVertexNum = 1
                    }
                    in 34..66 -> {
                        currentVertexNum = 0
                    }
                    else -> {
                        bottomMappingState.maxDepthCoordAtEdge[2] = if (yPosition < bottomMappingState.maxDepthCoordAtEdge[2]) yPosition else bottomMappingState.maxDepthCoordAtEdge[2]
                        currentVertexNum = 2
                    }
                }
                // three color components from the vertical position
                colorValueArray[currentCell++] = when {
                    // First color component. For y below minDepthMiddleCoordWithWeed it peaks at
                    // minDepthMiddleMiddleCoordWithWeed and falls off linearly on either side.
                    // Otherwise it falls linearly from (1 + 0.15686275) / 2 at the midpoint to
                    // 0.15686275 / 2 at minDepthCoordWithWeed.
                    yPosition < minDepthMiddleCoordWithWeed -> 1 - abs(minDepthMiddleMiddleCoordWithWeed - yPosition) / (minDepthMiddleCoordWithWeed - minDepthMiddleMiddleCoordWithWeed) + 0.5647059f
                    else -> (((minDepthCoordWithWeed - yPosition) / (minDepthCoordWithWeed - minDepthMiddleCoordWithWeed)) + 0.15686275f) / 2f
                }
                // Second component is 1 at the midpoint and drops to 0 at minDepthCoordWithWeed.
                // It falls at the same rate on the other side.
                colorValueArray[currentCell++] = 1 - (abs(minDepthMiddleCoordWithWeed - yPosition) / (minDepthCoordWithWeed - minDepthMiddleCoordWithWeed))
                // Third component is 1 at minDepthCoordWithWeed and 0 at maxDepthCoord, linear in
                // between.
                colorValueArray[currentCell++] = 1 - ((minDepthCoordWithWeed - yPosition) / (minDepthCoordWithWeed - bottomMappingState.maxDepthCoord))

                // side wall vertices come from the edge rows and columns
                if (row == 0) { // x-z plane going into the screen(0,0,-1) - start drawing anti-clockwise
                    sideVertexArray[indexSideVertexArrayForward++] = xPosition
                    sideVertexArray[indexSideVertexArrayForward++] = yPosition
                    sideVertexArray[indexSideVertexArrayForward++] = zPosition

                    if (pointInRow == 0) {
                        sideVertexArray[indexSideVertexArrayBackward--] = zPosition
                        sideVertexArray[indexSideVertexArrayBackward--] = yPosition
                        sideVertexArray[indexSideVertexArrayBackward--] = xPosition
                    }
                } else if (row == bottomMappingState.numOfRowToDrawForMapping - 1) { // x-z plane going out of the screen (0,0,1) due to the order of indices array - draw right to left
                    sideVertexArray[indexSideVertexArrayBackward--] = zPosition
                    sideVertexArray[indexSideVertexArrayBackward--] = yPosition
                    sideVertexArray[indexSideVertexArrayBackward--] = xPosition
                } else if (pointInRow == 0) { // first x row - y-z plane facing left(-1,0,0) - draw anti-clockwise
                    sideVertexArray[indexSideVertexArrayBackward--] = zPosition
                    sideVertexArray[indexSideVertexArrayBackward--] = yPosition
                    sideVertexArray[indexSideVertexArrayBackward--] = xPosition
                } else if (pointInRow == 99) {
                    sideVertexArray[indexSideVertexArrayForward++] = xPosition
                    sideVertexArray[indexSideVertexArrayForward++] = yPosition
                    sideVertexArray[indexSideVertexArrayForward++] = zPosition
                }

                // height values for the depth grid text
                if (row % ((bottomMappingState.numOfRowToDrawForMapping)/10)  == 0 && ((row / ((bottomMappingState.numOfRowToDrawForMapping)/10)) %2) != 0) {
                    // Columns 16, 50 and 83 sit in the thirds mapped to streams 1, 0 and 2, so
                    // each label checks its own stream's depth. The label is (1 - yPosition)
                    // multiplied by the scale used to build the coordinates, or 0 when that depth
                    // reading is zero.
                    when (pointInRow) {
                        16 -> {
                            bottomMappingState.heightGridInMeterArray[indexHeightGrid++] = if (allStartingPointList[1][currentIndexDepthInfo].depth == 0.0f) 0.0f else (1 - yPosition) / (1f / (maxDepth * (1 - depthPositionPercentage)))
                        }
                        50 -> {
                            bottomMappingState.heightGridInMeterArray[indexHeightGrid++] = if (allStartingPointList[0][currentIndexDepthInfo].depth == 0.0f) 0.0f else (1 - yPosition) / (1f / (maxDepth * (1 - depthPositionPercentage)))
                        }
                        83 -> {
                            bottomMappingState.heightGridInMeterArray[indexHeightGrid++] = if (allStartingPointList[2][currentIndexDepthInfo].depth == 0.0f) 0.0f else (1 - yPosition) / (1f / (maxDepth * (1 - depthPositionPercentage)))
                        }
                    }
                }

                // normal of the point in the previous row, weakened where there is no depth reading
                if (row > 0) {
                    Geometry.vectorBetween(
                        getPointCoordinates(pointCoordsArray, row - 1, pointInRow + 1),
                        getPointCoordinates(pointCoordsArray, row - 1, pointInRow - 1)
                    ).also { top ->
                        Geometry.vectorBetween(
                            getPointCoordinates(pointCoordsArray, row, pointInRow),
                            getPointCoordinates(pointCoordsArray, row - 2, pointInRow)
                        ).also { right ->
                            Geometry.normalize(Geometry.crossProduct(right, top)).also {
                                // When this column's stream reads a zero depth at the current
                                // sample, the normal is shortened to a tenth of unit length.
                                val weightFactor = if (allStartingPointList[currentVertexNum][currentIndexDepthInfo].depth
                                    == 0.0f) 10f else 1f
                                    normalArray[indexNormal++] =
                                        it.x / weightFactor
                                    normalArray[indexNormal++] =
                                        it.y / weightFactor
                                    normalArray[indexNormal++] =
                                        it.z / weightFactor
                                // special case for far end of grid
                                if (row == bottomMappingState.numOfRowToDrawForMapping - 1) {
                                    // The last row has no later row, so its normal is rebuilt from
                                    // one-sided differences against the previous column and the
                                    // previous row. It is written straight into this point's own
                                    // slot, indexPointCoords - 3 to - 1, which the trailing writes
                                    // above never reach.
                                    Geometry.vectorBetween(
                                        getPointCoordinates(pointCoordsArray, row, pointInRow),
                                        getPointCoordinates(pointCoordsArray, row, pointInRow - 1)
                                    ).also { top ->
                                        Geometry.vectorBetween(
                                            getPointCoordinates(pointCoordsArray, row, pointInRow),
                                            getPointCoordinates(pointCoordsArray, row - 1, pointInRow)
                                        ).also { right ->
                                            Geometry.normalize(Geometry.crossProduct(right, top)).also {
                                                normalArray[indexPointCoords-3] =
                                                    it.x / weightFactor
                                                normalArray[indexPointCoords-2] =
                                                    it.y / weightFactor
                                                normalArray[indexPointCoords-1] =
                                                    it.z / weightFactor
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // initialization of weed coordinates
                if (allStartingPointList[currentVertexNum][currentIndexDepthInfo].weedHeight > 0 && pointInRow % ((row % 2) * 2 + 6) == 0) {
                    // A weed is placed where this stream's sample reports weedHeight > 0, on every
                    // 6th column of even rows and every 8th column of odd rows, which staggers
                    // them. Each weed is a flat quad at this z, written top-right, bottom-right,
                    // bottom-left, top-left. Its height is scaled into coordinates the same way
                    // depths are. Only the left edge is clamped, at -1.
                    xPositionForWeed = xPosition + spaceBetweenWeedDrawn
                    val weedHeight = allStartingPointList[currentVertexNum][currentIndexDepthInfo].weedHeight * (1f / (maxDepth * (1 - depthPositionPercentage)))
                    yPositionForWeed = yPosition + weedHeight
                    val leftXPositionForWeed = if (xPosition - spaceBetweenWeedDrawn < -1f) -1f else xPosition - spaceBetweenWeedDrawn
                    weedVertexArray[indexWeed++] = xPositionForWeed
                    weedVertexArray[indexWeed++] = yPositionForWeed
                    weedVertexArray[indexWeed++] = zPosition
                    weedVertexArray[indexWeed++] = xPositionForWeed
                    weedVertexArray[indexWeed++] = yPosition
                    weedVertexArray[indexWeed++] = zPosition
                    weedVertexArray[indexWeed++] = leftXPositionForWeed
                    weedVertexArray[indexWeed++] = yPosition
                    weedVertexArray[indexWeed++] = zPosition
                    weedVertexArray[indexWeed++] = leftXPositionForWeed
                    weedVertexArray[indexWeed++] = yPositionForWeed
                    weedVertexArray[indexWeed++] = zPosition

                    // Raises both the overall top coordinate and the band top coordinate to the
                    // weed tip, so the zoom and the depth grid take in the tallest weed.
                    bottomMappingState.numOfWeeds += 1
                    bottomMappingState.minDepthCoordWithWeed = if (yPositionForWeed > bottomMappingState.minDepthCoordWithWeed) yPositionForWeed else bottomMappingState.minDepthCoordWithWeed
                    minDepthCoordWithWeedPerRow = if (yPositionForWeed > minDepthCoordWithWeedPerRow) yPositionForWeed else minDepthCoordWithWeedPerRow
                }
                // Every surface point counts toward the band maximum, whether it has a weed or
                // not.
                minDepthCoordWithWeedPerRow = if (yPosition > minDepthCoordWithWeedPerRow) yPosition else minDepthCoordWithWeedPerRow
                // maxDepthCoordAtEdge[0] keeps the lowest y of the last row, which positions the
                // front ruler.
                bottomMappingState.maxDepthCoordAtEdge[0] = if (row == bottomMappingState.numOfRowToDrawForMapping -1 && yPosition < bottomMappingState.maxDepthCoordAtEdge[0]) yPosition else bottomMappingState.maxDepthCoordAtEdge[0]
            }

            // Band boundaries are row 0 and the even multiples of the step below ten steps, plus
            // the last row. With 200 rows that is rows 0, 40, 80, 120, 160 and 199. Each stored
            // value is the highest y since the previous boundary. Because the running value resets
            // to 0f, a band never stores less than 0.
            if ((row % ((bottomMappingState.numOfRowToDrawForMapping)/10)  == 0 && ((row / ((bottomMappingState.numOfRowToDrawForMapping)/10)) %2) == 0 && row / ((bottomMappingState.numOfRowToDrawForMapping)/10) < 10) || row == (bottomMappingState.numOfRowToDrawForMapping - 1)) {
                bottomMappingState.minDepthCoordWithWeedArray[indexMinDepthCoordWithWeed++] = minDepthCoordWithWeedPerRow
                minDepthCoordWithWeedPerRow = 0f
            }

            // At each sampled row the next depth sample becomes the interpolation target.
            // currentIndexDepthInfo is bumped first, so depth lookups in the rows after a sampled
            // row use the sample being approached. The guard keeps the index inside the arrays,
            // whose last valid index is maxDrawingWidth.
            if (row % (samplingRate) == 0) {
                currentIndexDepthInfo++
                if (currentIndexDepthInfo <= maxDrawingWidth) {
                    pointCoordsPerRowArray = calculateOneRowCoords(
                        getDepthCoordinates(allStartingPointList[1][currentIndexDepthInfo].depth, maxDepth * (1 - depthPositionPercentage)),
                        getDepthCoordinates(allStartingPointList[0][currentIndexDepthInfo].depth, maxDepth * (1 - depthPositionPercentage)),
                        getDepthCoordinates(allStartingPointList[2][currentIndexDepthInfo].depth, maxDepth * (1 - depthPositionPercentage))
                    )
                }
            }
        }


        // copy height-field vertices to make height-field a block, and set y coordinates to -1
        (0..<sideVertexNum).forEach { index ->
            sideVertexArray[sideVertexNum * 3 + index * 3] = sideVertexArray[index * 3]
            // The second half of sideVertexArray repeats the ring with y forced to -1, forming the
            // bottom edge of the side walls. Top ring vertex i pairs with vertex sideVertexNum +
            // i.
            sideVertexArray[sideVertexNum * 3 + index * 3 + 1] = -1f
            sideVertexArray[sideVertexNum * 3 + index * 3 + 2] = sideVertexArray[index * 3 + 2]
        }

        // zoom out according to the highest drawn point
        if (bottomMappingState.shouldShowDepthGrid) {
            // The zoom-out scale grows with how far the highest drawn point, weeds included, rises
            // past 0.4. The 0.7 rate applies only when the depth grid is shown and that point is
            // above 0.4; every other case uses 0.35. Example: a top at 0.8 gives 0.28 with the
            // grid and 0.14 without, and a top below 0.4 gives a negative scale.
            if (bottomMappingState.minDepthCoordWithWeed > 0.4f) {
                bottomMappingState.bottomMappingZoomOutScale = (bottomMappingState.minDepthCoordWithWeed - 0.4f) * 0.7f
                updateMvpMatrix()
            } else {
                bottomMappingState.bottomMappingZoomOutScale = (bottomMappingState.minDepthCoordWithWeed - 0.4f) * 0.35f
                updateMvpMatrix()
            }
        } else {
            bottomMappingState.bottomMappingZoomOutScale = (bottomMappingState.minDepthCoordWithWeed - 0.4f) * 0.35f
            updateMvpMatrix()
        }

        // The surface renderer receives full-size buffers, of which only the first
        // numOfRowToDrawForMapping rows hold data. That row count is passed to draw along with the
        // color code's ordinal.
        updateMapGrid(pointCoordsArray)
        updateNormalArray(normalArray)
        updateColorArray(colorValueArray)
        draw(
            mvpMatrix,
            vtsMatrix,
            lightPosInEyeSpace,
            bottomMappingState.numOfRowToDrawForMapping,
            bottomMappingState.colorCode.ordinal
        )

        // Cleared before the side wall and overlays are drawn, so later calls take the else branch
        // until the flag is set again.
        bottomMappingState.shouldRedrawBottomMapping = false
        // The index count and the vertices both come from the ring built in this pass.
        bottomMappingSideWallRenderer.updateIndexArray(sideVertexNum)
        bottomMappingSideWallRenderer.updateMapGrid(sideVertexArray)
        bottomMappingSideWallRenderer.draw(mvpMatrix)

        // The rulers sit on the lowest edge heights found above: the front ruler on the last row,
        // the side rulers on the left and right thirds. 9f is passed as-is to the front ruler
        // text.
        if (bottomMappingState.shouldShowDistanceGrid) {
            bottomMappingFrontRulerRenderer.updatePositionVertexCoords(
                bottomMappingState.bottomMappingSideViewOrientation,
                bottomMappingState.maxDepthCoordAtEdge[0]
            )
            bottomMappingFrontRulerTextRenderer.updatePositionVertexCoords(
                bottomMappingState.bottomMappingSideViewOrientation,
                bottomMappingState.maxDepthCoordAtEdge[0]
            )
            bottomMappingFrontRulerTextRenderer.updateRulerTextBitmap(
                bottomMappingState.bottomMappingSideViewOrientation,
                9f,
                units
            )

            bottomMappingRulerLayoutRenderer.updatePositionVertexCoords(
                bottomMappingState.bottomMappingSideViewOrientation,
                bottomMappingState.maxDepthCoordAtEdge[1],
                bottomMappingState.maxDepthCoordAtEdge[2]
            )
            bottomMappingRulerTextRenderer.updatePositionVertexCoords(
                bottomMappingState.bottomMappingSideViewOrientation,
                bottomMappingState.maxDepthCoordAtEdge[1],
                bottomMappingState.maxDepthCoordAtEdge[2]
            )
            bottomMappingRulerTextRenderer.updateRulerTextBitmap(
                bottomMappingState.trollingDistance,
                bottomMappingState.bottomMappingSideViewOrientation,
                units
            )

            bottomMappingRulerLayoutRenderer.draw(mvpMatrix)
            bottomMappingRulerTextRenderer.draw(mvpMatrix)
            bottomMappingFrontRulerRenderer.draw(mvpMatrix)
            bottomMappingFrontRulerTextRenderer.draw(mvpMatrix)
        }

        // The depth grid spans from the highest drawn point, which weeds may have raised, down to
        // maxDepthCoord.
        if (bottomMappingState.shouldShowDepthGrid) {
            bottomMappingDepthGridRenderer.updatePositionVertexCoords(
                bottomMappingState.minDepthCoordWithWeed,
                bottomMappingState.maxDepthCoord
            )
            bottomMappingDepthGridRenderer.draw(mvpMatrix)
        }

        // Only the first numOfWeeds quads of the 240000-float buffer hold weed vertices.
        weedFor3DRenderer.updateMapGrid(weedVertexArray, bottomMappingState.numOfWeeds)
        weedFor3DRenderer.draw(mvpMatrix, bottomMappingState.numOfWeeds)

        if (bottomMappingState.shouldShowDepthGrid) {
            // The labels are placed at the top coordinate and show the 15 heights gathered from
            // the five label rows.
            bottomMappingDepthGridTextRenderer.updatePositionVertexCoords(
                bottomMappingState.bottomMappingSideViewOrientation,
                bottomMappingState.minDepthCoordWithWeed
            )
            bottomMappingDepthGridTextRenderer.updateRulerTextBitmap(
                bottomMappingState.heightGridInMeterArray,
                bottomMappingState.bottomMappingSideViewOrientation,
                units
            )
            bottomMappingDepthGridTextRenderer.draw(mvpMatrix)
        }

        if (bottomMappingState.colorCode == BottomMappingColorCode.COLOR ) {
            // Legend labels come from the smallest and largest positive depths of this pass.
            bottomMappingColorLegendTextRenderer.updateRulerTextBitmap(
                minDepth,
                maxDepth,
                units
            )
            bottomMappingColorLegendRenderer.draw(backgroundStaticMatrix)
            bottomMappingColorLegendTextRenderer.draw(backgroundStaticMatrix)
        }
    } else {
        // No rebuild here: the zoom is recomputed from the stored top coordinate. The surface,
        // side wall and weeds are drawn from whatever their renderers last received. The overlays
        // are rebuilt from values the last redraw pass left in bottomMappingState.
        if (bottomMappingState.shouldShowDepthGrid) {
            if (bottomMappingState.minDepthCoordWithWeed > 0.4f) {
                bottomMappingState.bottomMappingZoomOutScale = (bottomMappingState.minDepthCoordWithWeed - 0.4f) * 0.7f
                updateMvpMatrix()
            } else {
                bottomMappingState.bottomMappingZoomOutScale = (bottomMappingState.minDepthCoordWithWeed - 0.4f) * 0.35f
                updateMvpMatrix()
            }
        } else {
            bottomMappingState.bottomMappingZoomOutScale = (bottomMappingState.minDepthCoordWithWeed - 0.4f) * 0.35f
            updateMvpMatrix()
        }


        draw(
            mvpMatrix,
            vtsMatrix,
            lightPosInEyeSpace,
            bottomMappingState.numOfRowToDrawForMapping,
            bottomMappingState.colorCode.ordinal
        )
        // The side wall is drawn from the ring uploaded in the last redraw pass.
        bottomMappingSideWallRenderer.draw(mvpMatrix)

        if (bottomMappingState.shouldShowDistanceGrid) {
            bottomMappingFrontRulerRenderer.updatePositionVertexCoords(
                bottomMappingState.bottomMappingSideViewOrientation,
                bottomMappingState.maxDepthCoordAtEdge[0]
            )
            bottomMappingFrontRulerTextRenderer.updatePositionVertexCoords(
                bottomMappingState.bottomMappingSideViewOrientation,
                bottomMappingState.maxDepthCoordAtEdge[0]
            )
            bottomMappingFrontRulerTextRenderer.updateRulerTextBitmap(
                bottomMappingState.bottomMappingSideViewOrientation,
                9f,
                units
            )

            bottomMappingRulerLayoutRenderer.updatePositionVertexCoords(
                bottomMappingState.bottomMappingSideViewOrientation,
                bottomMappingState.maxDepthCoordAtEdge[1],
                bottomMappingState.maxDepthCoordAtEdge[2]
            )
            bottomMappingRulerTextRenderer.updatePositionVertexCoords(
                bottomMappingState.bottomMappingSideViewOrientation,
                bottomMappingState.maxDepthCoordAtEdge[1],
                bottomMappingState.maxDepthCoordAtEdge[2]
            )
            bottomMappingRulerTextRenderer.updateRulerTextBitmap(
                bottomMappingState.trollingDistance,
                bottomMappingState.bottomMappingSideViewOrientation,
                units
            )

            bottomMappingRulerLayoutRenderer.draw(mvpMatrix)
            bottomMappingRulerTextRenderer.draw(mvpMatrix)
            bottomMappingFrontRulerRenderer.draw(mvpMatrix)
            bottomMappingFrontRulerTextRenderer.draw(mvpMatrix)
        }

        if (bottomMappingState.shouldShowDepthGrid) {
            bottomMappingDepthGridRenderer.updatePositionVertexCoords(
                bottomMappingState.minDepthCoordWithWeed,
                bottomMappingState.maxDepthCoord
            )
            bottomMappingDepthGridRenderer.draw(mvpMatrix)
        }

        weedFor3DRenderer.draw(mvpMatrix, bottomMappingState.numOfWeeds)

        if (bottomMappingState.shouldShowDepthGrid) {
            bottomMappingDepthGridTextRenderer.updatePositionVertexCoords(
                bottomMappingState.bottomMappingSideViewOrientation,
                bottomMappingState.minDepthCoordWithWeed
            )
            bottomMappingDepthGridTextRenderer.updateRulerTextBitmap(
                bottomMappingState.heightGridInMeterArray,
                bottomMappingState.bottomMappingSideViewOrientation,
                units
            )
            bottomMappingDepthGridTextRenderer.draw(mvpMatrix)
        }

        if (bottomMappingState.colorCode == BottomMappingColorCode.COLOR ) {
            // Uses the depths stored by the last redraw pass, since no samples are read in this
            // branch.
            bottomMappingColorLegendTextRenderer.updateRulerTextBitmap(
                bottomMappingState.minDepth,
                bottomMappingState.maxDepth,
                units
            )
            bottomMappingColorLegendRenderer.draw(backgroundStaticMatrix)
            bottomMappingColorLegendTextRenderer.draw(backgroundStaticMatrix)
        }
    }
}

@Synchronized
private fun SonarData.toSonarDepthInfoArray(): Array<SonarDepthInfo> {
    val array = this.syncedV2SonarData
    return array.takeIf { it.size > 1 }?.map { it.sonarDepthInfo }?.toTypedArray() ?: emptyArray()
}

/**
 * Scans the first three arrays and returns the smallest and largest positive depth; zero and
 * negative depths are skipped, and (0, 0) means none was found. The first positive depth sets both
 * ends, and later depths extend whichever end they pass. Example: depths 0, 5, 3, 8 give (5, 5),
 * then (3, 5), then (3, 8).
 */
private fun Array<Array<SonarDepthInfo>>.get3DBottomMarkerValue(): Pair<Float, Float> {
    var minDepth = 0f to 0f
    (0 until NUM_OF_TRANSDUCER_BOTTOM_MAPPING).forEach { index ->
        this[index].forEach { depthInfo ->
            if (depthInfo.depth > 0) {
                // Both ends being 0f marks that no positive depth has been seen yet.
                if (minDepth.first == 0f && minDepth.second == 0f) {
                    minDepth = depthInfo.depth to depthInfo.depth
                } else {
                    minDepth = if (depthInfo.depth < minDepth.first) {
                        depthInfo.depth to minDepth.second
                    } else if (depthInfo.depth > minDepth.second) {
                        minDepth.first to depthInfo.depth
                    } else {
                        minDepth.first to minDepth.second
                    }
                }
            }
        }
    }
    return minDepth
}
