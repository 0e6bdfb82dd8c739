/*
 * Keeps depth soundings in strips of width SCALE along the first coordinate, places each one in
 * its strip with a binary search on the second coordinate, and derives a grid of interpolated
 * depths from them. addPointAndUpdateRasterData first stores the sounding through addPoint, which
 * grows the strip list and a bounding box as needed, then calls updateRaster. updateRaster gathers
 * up to four nearby soundings from at most two strips, fits a depth at each nearby grid control
 * point, stores it with addRasterPoint, and then fills whole blocks between control points with
 * interpolateSquare. All state lives in the one BathymetricContourData instance, and every index
 * is computed from its bounding boxes, so a box must be updated before indices that depend on it
 * are recomputed.
 */
package com.velnevel.fishhunter.core.sonar

import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.roundingDouble
import timber.log.Timber
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

class BathymetricContourFinder {

    /**
     * Holds both the soundings and the raster, and every method in this class reads or mutates it.
     */
    private val data: BathymetricContourData = BathymetricContourData()

    /**
     * Returns the instance held in data itself, not a copy, so callers see every later insertion;
     * the lock is held only while the reference is read.
     */
    fun getBathymetricMapData(): BathymetricContourData {
        synchronized(this){
            return data
        }
    }

    private fun getVector(p1: DoubleArray, p2: DoubleArray): DoubleArray {
        return doubleArrayOf(p2[0] - p1[0], p2[1] - p1[1], p2[2] - p1[2])
    }

    /**
     * Horizontal difference: z is forced to 0 so later dot products and lengths ignore depth.
     */
    private fun getVectorxy(p1: DoubleArray, p2: DoubleArray): DoubleArray {
        return doubleArrayOf(p2[0] - p1[0], p2[1] - p1[1], 0.0)
    }

    private fun scale(vect: DoubleArray, sc: Double): DoubleArray {
        return doubleArrayOf(sc * vect[0], sc * vect[1], sc * vect[2])
    }

    /**
     * Cross product built from cyclic indices: for i = 0, p1 = v1[1]*v2[2] and p2 = v1[2]*v2[1],
     * because modulus maps -1 to 2 and -2 to 1 when the base is 3.
     */
    private fun crossProduct(v1: DoubleArray, v2: DoubleArray): DoubleArray {
        val res = doubleArrayOf(0.0, 0.0, 0.0)
        val v = arrayOf(v1, v2)
        for (i in 0..2) {
            var p1 = 1.0
            var p2 = 1.0
            for (k in 1..2) {
                p1 *= v[k - 1][modulus((i + k).toDouble(), 3.0).toInt()]
                p2 *= v[k - 1][modulus((i - k).toDouble(), 3.0).toInt()]
            }
            res[i] = p1 - p2
        }
        return res
    }

    /**
     * Squared horizontal distance with no square root, which is why isCloseEnough compares it
     * against a squared limit.
     */
    private fun getDistxy(p1: DoubleArray, p2: DoubleArray): Double {
        return (p1[0] - p2[0]) * (p1[0] - p2[0]) +
                (p1[1] - p2[1]) * (p1[1] - p2[1])
    }

    private fun dotxy(v1: DoubleArray, v2: DoubleArray): Double {
        return v1[0] * v2[0] + v1[1] * v2[1]
    }

    private fun dotProduct(v1: DoubleArray, v2: DoubleArray): Double {
        return v1[0] * v2[0] + v1[1] * v2[1] + v1[2] * v2[2]
    }

    private fun magnitude(vect: DoubleArray): Double {
        return sqrt(dotProduct(vect, vect))
    }

    private fun magxy(vect: DoubleArray): Double {
        return sqrt(dotxy(vect, vect))
    }

    private fun normalize(vect: DoubleArray): DoubleArray {
        val mag = magnitude(vect)
        return doubleArrayOf(vect[0] / mag, vect[1] / mag, vect[2] / mag)
    }

    /**
     * Divides all three components by the horizontal length only, so direction[2] becomes the
     * depth change per unit of horizontal distance; a vector with zero horizontal length gives NaN
     * or infinite components.
     */
    private fun normalizexy(vect: DoubleArray): DoubleArray {
        val mag = magxy(vect)
        return doubleArrayOf(vect[0] / mag, vect[1] / mag, vect[2] / mag)
    }

    private fun point(x: Double, y: Double): DoubleArray {
        return doubleArrayOf(x, y, 0.0)
    }

    private fun point(x: Double, y: Double, z: Double): DoubleArray {
        return doubleArrayOf(x, y, z)
    }

    /**
     * Fills a resx by resy block from four corner depths (order 0, 1, 2, 3 going round the block),
     * indexed image[row][column]; it indexes rows with resy and columns with resx, so it relies on
     * resx equal to resy, as in the only caller. A single zero corner switches to a
     * triangle-shaped fill that leaves the zero corner's side at 0.0.
     */
    private fun interpolateSquare(depths: DoubleArray, resx: Int, resy: Int): Array<DoubleArray> {
        val image = Array(resx) { DoubleArray(resy) }


        // count ends as the 1-based position of the zero corner, or 0 when no corner is zero.
        var count = 0
        var idx = 0
        // With two or more zero corners it returns early with only image[0][0] set to depths[0],
        // and the rest stays 0.0, which the caller skips.
        for (depth in depths) {
            if (depth == 0.0) {
                if (count > 0) {
                    for (x in 0 until 1) {
                        for (y in 0 until 1) {
                            image[x][y] = depths[0]
                        }
                    }
                    return image
                }
                count = idx + 1
            }
            idx++
        }

        when (count) {

            // All corners known: leftval runs along one edge from corner 0 to corner 1 and
            // rightval along the other from corner 3 to corner 2. Each column steps linearly
            // between them. With corners 10, 20, 30, 40 and size 10, column 0 holds 10, 13, 16 …
            // 37; the last row stops one step short of rightval.
            0 -> {
                var leftval = depths[0]
                val dLeft = (depths[1] - depths[0]) / resx
                var rightval = depths[3]
                val dRight = (depths[2] - depths[3]) / resx

                for (x in 0 until resx) {

                    val dval = (rightval - leftval) / resy

                    var y = leftval
                    for (a in 0 until resy) {
                        image[a][x] = y
                        y += dval
                    }

                    leftval += dLeft
                    rightval += dRight
                }
            }

            // Corner 0 is zero: only rows from starty down are filled. With size 10, column 0 has
            // starty 10 and gets nothing, and column 5 has starty 5 and fills rows 5 to 9, giving
            // a triangle away from corner 0.
            1 -> {
                var leftval = depths[3]
                val dLeft = (depths[1] - depths[3]) / resx
                var rightval = depths[3]
                val dRight = (depths[2] - depths[3]) / resx

                for (x in 0 until resx) {

                    val ratio = (1.0f * resy / resx).toDouble()
                    // When starty equals resy the column is empty, and dval is set to 0 to avoid
                    // dividing by zero.
                    val starty = floor(resy - x * ratio).toInt()
                    val dval = if (starty == resy) {
                        0.0
                    } else {
                        (rightval - leftval) / (resy - starty)
                    }

                    var y = leftval
                    for (a in starty until resy) {
                        image[a][x] = y
                        y += dval
                    }

                    leftval += dLeft
                    rightval += dRight
                }
            }

            // Corner 1 is zero: starty grows with the column, so column 0 is filled entirely and
            // later columns lose more leading rows.
            2 -> {
                var leftval = depths[0]
                val dLeft = (depths[2] - depths[0]) / resx
                var rightval = depths[3]
                val dRight = (depths[2] - depths[3]) / resx

                for (x in 0 until resx) {

                    val ratio = (1.0f * resy / resx).toDouble()
                    val starty = floor(x * ratio).toInt()
                    val dval = if (starty == resy) {
                        0.0
                    } else {
                        (rightval - leftval) / (resy - starty)
                    }

                    var y = leftval
                    for (a in starty until resy) {
                        image[a][x] = y
                        y += dval
                    }

                    leftval += dLeft
                    rightval += dRight
                }
            }

            // Corner 2 is zero: rows 0 until endy are filled, and endy falls from resy at column 0
            // toward 0, so a triangle is filled away from corner 2.
            3 -> {
                var rightval = depths[0]
                val dRight = (depths[1] - depths[0]) / resx
                var leftval = depths[3]
                val dLeft = (depths[1] - depths[3]) / resx

                for (x in 0 until resx) {

                    val len = (1.0f * resy / resx).toDouble()
                    val endy = floor(resy - x * len).toInt()
                    val dval = if (endy == 0) {
                        0.0
                    } else {
                        (leftval - rightval) / endy
                    }

                    var y = rightval
                    for (a in 0 until endy) {
                        image[a][x] = y
                        y += dval
                    }

                    rightval += dRight
                    leftval += dLeft
                }
            }

            else -> {
                // Corner 3 is zero (count 4): endy grows from 0, so column 0 is left unfilled and
                // later columns fill more rows from row 0.
                var leftval = depths[0]
                val dLeft = (depths[1] - depths[0]) / resx
                var rightval = depths[0]
                val dRight = (depths[2] - depths[0]) / resx

                for (x in 0 until resx) {

                    val ratio = (1.0f * resy / resx).toDouble()
                    val endy = floor(x * ratio).toInt()
                    val dval = if (endy == 0) {
                        0.0
                    } else {
                        (rightval - leftval) / endy
                    }

                    var y = leftval
                    for (a in 0 until endy) {
                        image[a][x] = y
                        y += dval
                    }

                    leftval += dLeft
                    rightval += dRight
                }
            }
        }

        return image

    }


    /**
     * Estimates the depth at p from two or three soundings; 0.0 means that no estimate is given.
     * It uses a plane through three points or a line through two, and in both cases accepts
     * results up to one full depth range beyond the known values.
     */
    private fun interpolateDepth(p: DoubleArray, adjacent: Array<DoubleArray>): Double {

        // Only two or three points can be fitted; any other count is logged and yields no
        // estimate.
        if (adjacent.size < 2 || adjacent.size > 3) {
            Timber.d("Contour Finder: Invalid case: we have ${adjacent.size} points")
            return 0.0
        }

        var inter: Double

        if (adjacent.size == 3) {
            // 3 adjacent points
            val normRefined =
                crossProduct(getVector(adjacent[0], adjacent[1]), getVector(adjacent[0], adjacent[2]))
            // Plane with normal n through adjacent[0]: n·(P - a0) = 0 is solved for z at p. A zero
            // n.z means the three points are collinear horizontally, and then the result is 0,
            // which triggers the edge fallback below.
            inter = if (normRefined[2] != 0.0) {
                adjacent[0][2] + (normRefined[0] * (adjacent[0][0] - p[0]) + normRefined[1] * (adjacent[0][1] - p[1])) / normRefined[2]
            } else {
                0.0
            }

            //bounds
            val zValues = doubleArrayOf(adjacent[0][2], adjacent[1][2], adjacent[2][2])
            val minZ = min(zValues[0], min(zValues[1], zValues[2]))
            val maxZ = max(zValues[0], max(zValues[1], zValues[2]))

            // A near-zero depth, or one more than a full range below minZ or above maxZ, is
            // rejected. For depths 4, 5 and 6 the accepted band is 2 to 8.
            if (inter <= Math.ulp(1.0) * 10 || inter < minZ - (maxZ - minZ) || inter > maxZ + (maxZ - minZ)) {

                //pick the edge to project onto
                val v1 = getVectorxy(p, adjacent[0])
                val v2 = getVectorxy(p, adjacent[1])
                val v3 = getVectorxy(p, adjacent[2])
                // Pairwise dot products of the vectors from p to each vertex: the smallest one
                // marks the two vertices that lie most opposite each other around p, and that edge
                // is the one p sits closest to lying between.
                val d1 = dotxy(v1, v2)
                val d2 = dotxy(v2, v3)
                val d3 = dotxy(v3, v1)

                // The edge defaults to vertices 0 and 1, which also covers ties where no strict
                // minimum exists.
                val line = arrayOf(adjacent[0], adjacent[1])
                if (d3 < d2 && d3 < d1) {
                    line[1] = adjacent[2]
                } else if (d2 < d3 && d2 < d1) {
                    line[0] = adjacent[2]
                }

                // scalar is p's horizontal distance along the edge from line[0], and the
                // perpendicular leftover decides whether p lies on the edge.
                val direction = normalizexy(getVector(line[0], line[1]))
                val vector = getVectorxy(line[0], p)
                val scalar = dotxy(direction, vector) //projection of p onto line
                val proj = scale(direction, scalar)
                val distanceToLineVect = getVector(proj, vector)
                val distToLineSquared = dotxy(distanceToLineVect, distanceToLineVect)

                // p must lie within a fixed squared horizontal distance of the edge, otherwise no
                // estimate is given.
                if (distToLineSquared > 3.124999842111722e-8) {
                    return 0.0
                }

                // Okay so the point is close enough to the line, good
                inter = line[0][2] + scalar * direction[2]

                //check bounds
                var upper = line[0][2]
                // Orders the edge depths so that the band check works whatever the direction of
                // the edge.
                var lower = line[1][2]
                if (upper < lower) {
                    val temp = upper
                    upper = lower
                    lower = temp
                }

                if (inter < Math.ulp(1.0) * 10 || inter < lower - (upper - lower) || inter > upper + (upper - lower)) {
                    return 0.0
                }
            }
        } else {
            // 2 adjacent points
            val direction = normalizexy(getVector(adjacent[0], adjacent[1]))
            // Same line projection as the three-point fallback: scalar is the horizontal distance
            // along the segment, and multiplying it by direction[2] gives the linear depth change.
            val vector = getVectorxy(adjacent[0], p)
            val scalar = dotxy(direction, vector)
            val proj = scale(direction, scalar)
            val distanceToLineVect = getVectorxy(proj, vector)
            val distToLineSquared = dotxy(distanceToLineVect, distanceToLineVect)

            if (distToLineSquared > 3.124999842111722e-8) {
                return 0.0
            }

            // Okay so the point is close enough to the line, good
            inter = adjacent[0][2] + scalar * direction[2]

            //check bounds
            var upper = adjacent[0][2]
            var lower = adjacent[1][2]
            if (upper < lower) {
                val temp = upper
                upper = lower
                lower = temp
            }

            // Segment depths 4 and 6 allow results from 2 to 8; anything at or below about ten
            // ulps is treated as no depth.
            if (inter <= Math.ulp(1.0) * 10 || inter < lower - (upper - lower) || inter > upper + (upper - lower)) {
                return 0.0
            }
        }
        return inter
    }

    /**
     * Reduces four soundings (two from each of two strips, in the order built by
     * findInfluentialPoints) to a triangle. list[0] and list[3] form a diagonal, and the side of
     * that diagonal p lies on picks list[1] or list[2]. Lists of fewer than four points pass
     * through unchanged.
     */
    private fun refinePoints(p: DoubleArray, list: Array<DoubleArray>): Array<DoubleArray> {

        //look which side of the new line is the point on, then take the 3rd point accordingly
        when {
            list.size >= 4 -> {
                val direction = normalizexy(getVectorxy(list[0], list[3]))
                val scalar = dotxy(direction, getVectorxy(list[0], p)) //projection of p onto line
                // Perpendicular offset of p from the diagonal; the sign of its x component chooses
                // the triangle.
                val pCoord = getVectorxy(scale(direction, scalar), getVectorxy(list[0], p))
                val pick = if (pCoord[0] < 0) {
                    1
                } else {
                    2
                }
                return arrayOf(list[0], list[3], list[pick])
            }
            else -> {
                return list
            }
        }
    }

    /**
     * Strip index of p: its offset from the box minimum in SCALE units, passed through
     * roundingDouble with 4 and then floored. It is negative when p lies before the box.
     */
    private fun getLatIndex(p: DoubleArray, datb: Int): Int {
        return floor(roundingDouble((p[0] - data.getBoundingBoxFromOptions(datb)[0]) / SCALE, 4)).toInt()
    }

    /**
     * Control-point index in the raster: whole RASTER_SCALE cells times RASTER_IMAGE_SCALE, so an
     * offset of 3.5 cells maps to 30. It stays at (0, 0) while the raster box is unset (NaN).
     */
    private fun getRasterControlIndex(p: DoubleArray): IntArray {
        val result = IntArray(2)
        if (!data.boundingBoxOfRaster[0].isNaN()) {
            result[0] = ((floor(roundingDouble((p[0] - data.boundingBoxOfRaster[0]) / RASTER_SCALE, 4))
                    * RASTER_IMAGE_SCALE)).toInt()
            result[1] = ((floor(roundingDouble((p[1] - data.boundingBoxOfRaster[1]) / RASTER_SCALE, 4))
                    * RASTER_IMAGE_SCALE)).toInt()
        }
        return result
    }

    /**
     * Fine raster index without snapping to a control point: an offset of 3.5 cells maps to 35.
     */
    private fun getRasterIndex(p: DoubleArray): IntArray {
        val result = IntArray(2)
        if (!data.boundingBoxOfRaster[0].isNaN()) {
            result[0] = floor((p[0] - data.boundingBoxOfRaster[0]) / RASTER_SCALE
                    * RASTER_IMAGE_SCALE).toInt()
            result[1] = floor((p[1] - data.boundingBoxOfRaster[1]) / RASTER_SCALE
                    * RASTER_IMAGE_SCALE).toInt()
        }
        return result
    }

    /**
     * Maps raster indices back to coordinates. (xi - 1) / RASTER_IMAGE_SCALE is integer division,
     * so xi = 35 gives 3 whole cells. It is null while the raster box is unset.
     */
    private fun ind2coord(xi: Int, yi: Int): DoubleArray? {
        return if (!data.boundingBoxOfRaster[0].isNaN()) {
            doubleArrayOf(
                data.boundingBoxOfRaster[0] + ((xi - 1) / RASTER_IMAGE_SCALE) * RASTER_SCALE,
                data.boundingBoxOfRaster[1] + ((yi - 1) / RASTER_IMAGE_SCALE) * RASTER_SCALE, 0.0
            )
        } else null
    }

    /**
     * Lower-bound binary search: returns the first position in the strip whose second coordinate
     * is not below p[1]. For stored values 1, 3, 5 it gives 2 for p[1] = 4 and 3 for p[1] = 6. A
     * strip that is missing or empty gives 0.
     */
    private fun findData(p: DoubleArray, latInd: Int, datd: Int): Int {
        var left = 0
        var right = if (latInd < data.getDataFromOptions(datd).size
        ) data.getDataFromOptions(datd)[latInd].size - 1 else -1

        if (right == -1) {
            // If there is no data for the latitude, you put the point at the start
            return 0
        }

        while (left != right) {

            // Floor of the midpoint, so right = med always shrinks the range and the loop ends
            // when left meets right.
            val med = floor(((left + right) / 2.0f).toDouble()).toInt()
            if (p[1] > data.allData[latInd][med][1]) {
                left = med + 1
            } else {
                right = med
            }
        }

        /* If the point should be at the end of all the data, return
           the index where it should be inserted. Otherwise this will return
           the index that will come just before the point
        */

        return if (p[1] > data.allData[latInd][left][1]) {
            left + 1
        } else {
            left
        }
    }

    /**
     * Half-open test: the minimum edges count as inside and the maximum edges do not.
     */
    private fun isInBox(p: DoubleArray, datb: Int): Boolean {
        return p[0] < data.getBoundingBoxFromOptions(datb)[2] &&
                p[0] >= data.getBoundingBoxFromOptions(datb)[0] &&
                p[1] < data.getBoundingBoxFromOptions(datb)[3] &&
                p[1] >= data.getBoundingBoxFromOptions(datb)[1]
    }

    /**
     * With INF_DIST2 = 25 the limit is 25 * SCALE², a horizontal radius of about 5 SCALE cells.
     */
    private fun isCloseEnough(point1: DoubleArray, point2: DoubleArray, dist: Double): Boolean {
        return getDistxy(point1, point2) <= dist * SCALE * SCALE
    }

    /**
     * Returns up to two soundings of one strip that bracket p in the second coordinate and lie
     * within the influence radius. The one with the higher position in the strip comes first. It
     * returns an empty array for a strip index out of range, an empty strip or no close sounding.
     */
    private fun findInfluentialVertical(
        p: DoubleArray,
        latIndex: Int,
        datd: Int
    ): Array<DoubleArray> {
        var result: Array<DoubleArray> = arrayOf()
        if (!(latIndex < 0 || latIndex >= data.getDataFromOptions(datd).size ||
                    data.getDataFromOptions(datd)[latIndex].isEmpty())
        ) {
            // Collect the close points of this row around the insertion index
            var i = findData(p, latIndex, datd)
            // Sized for two results; it is trimmed later when only one is found.
            result = Array(2) { DoubleArray(3) }
            var count = 0
            var foundAt = 0
            // Checks the sounding at the insertion position, which sits at or after p in the
            // second coordinate.
            if (i < data.getDataFromOptions(datd)[latIndex].size && i >= 0 &&
                isCloseEnough(p, data.getDataFromOptions(datd)[latIndex][i], INF_DIST2.toDouble())
            ) {
                result[count++] = data.getDataFromOptions(datd)[latIndex][i]
                foundAt = 1
            }
            // Then checks the one just before it.
            i--
            if (i < data.getDataFromOptions(datd)[latIndex].size && i >= 0 &&
                isCloseEnough(p, data.getDataFromOptions(datd)[latIndex][i], INF_DIST2.toDouble())
            ) {
                result[count++] = data.getDataFromOptions(datd)[latIndex][i]
                foundAt = 2
            }
            when (count) {
                0 -> {
                    return arrayOf()
                }
                // Only one side was close, so the search moves one further on that side to still
                // get a pair, keeping the higher position first.
                1 -> {
                    var extended = false
                    if (foundAt == 2) {
                        i--
                        if (i < data.getDataFromOptions(datd)[latIndex].size && i >= 0 &&
                            isCloseEnough(p, data.getDataFromOptions(datd)[latIndex][i], INF_DIST2.toDouble())
                        ) {
                            result[1] = data.getDataFromOptions(datd)[latIndex][i]
                            extended = true
                        }
                    } else {
                        // i was already decremented, so i + 2 is the position just after the first
                        // hit; the earlier hit is copied into slot 1 so the pair stays in
                        // descending order.
                        val next = i + 2
                        if (next < data.getDataFromOptions(datd)[latIndex].size && next >= 0 &&
                            isCloseEnough(p, data.getDataFromOptions(datd)[latIndex][next], INF_DIST2.toDouble())
                        ) {
                            result[1] = point(result[0][0], result[0][1], result[0][2])
                            result[0] = data.getDataFromOptions(datd)[latIndex][next]
                            extended = true
                        }
                    }
                    // With no second point the placeholder slot is dropped, leaving a single
                    // sounding.
                    if (!extended) {
                        result = arrayOf(result[0])
                    }
                }
            }
        }
        return result
    }

    /**
     * Gathers soundings from p's own strip and the nearest neighbouring strips that have close
     * data, stopping after two strips with data or five tries on each side. Strips are joined in
     * increasing index order, which refinePoints relies on.
     */
    private fun findInfluentialPoints(p: DoubleArray, datd: Int): Array<DoubleArray> {
        val latIndex = getLatIndex(p, datd - 1)
        var unordered = findInfluentialVertical(p, latIndex, datd)

        // Tries made so far per direction: slot 0 searches increasing strip indices and slot 1
        // decreasing ones, each starting one strip away.
        val attemptsUsed = intArrayOf(1,1)
        // Direction of the next try; it defaults to decreasing strip indices.
        var lastAttempt = 1
        var counting = 0

        if (unordered.isNotEmpty()) {
            counting = 1
            when {
                // With a pair found, the side of their line p lies on decides whether the search
                // goes to higher strips first.
                unordered.size > 1 -> {
                    val line = normalizexy(getVectorxy(unordered[0], unordered[1]))
                    val pCoord =
                        getVectorxy(scale(line, dotxy(line, getVectorxy(unordered[0], p))),
                            getVectorxy(unordered[0], p)
                        )
                    if (pCoord[0] >= 0) {
                        lastAttempt = 0
                    }
                }
                // With a single sounding, the search goes to higher strips when that sounding's
                // first coordinate is at or before p's.
                unordered[0][0] <= p[0] -> {
                    lastAttempt = 0
                }
            }
        }

        // Search the neighbouring rows on both sides until two rows with data are found
        while (counting < 2 && (attemptsUsed[0] < 6 || attemptsUsed[1] < 6)) {
            // (-1)^lastAttempt gives +1 or -1. From strip 10 searching upward, the tries go to 11,
            // 12 … 15.
            val row = findInfluentialVertical(p, latIndex + (-1.0).pow(lastAttempt).toInt() * attemptsUsed[lastAttempt], datd)
            attemptsUsed[lastAttempt]++
            if (row.isNotEmpty()) {
                counting++
                unordered = when {
                    unordered.isNotEmpty() -> {
                        when (lastAttempt) {
                            // Higher strips are appended and lower ones prepended, so the result
                            // stays ordered by strip.
                            0 -> joinTwoArrays(unordered, row)
                            else -> joinTwoArrays(row, unordered)
                        }
                    }
                    else -> row
                }
                // After a hit the search alternates to the other side if that side still has tries
                // left.
                val otherAttempt = 1 - lastAttempt
                if (attemptsUsed[otherAttempt] < 6) {
                    lastAttempt = otherAttempt
                }
            } else {
                // After a miss it stays on the same side until that side has used its five tries.
                val otherAttempt = 1 - lastAttempt
                if (attemptsUsed[otherAttempt] < 6 && attemptsUsed[lastAttempt] > 5) {
                    lastAttempt = otherAttempt
                }
            }
        }
        return unordered
    }

    private fun joinTwoArrays(
        firstArray: Array<DoubleArray>,
        secondArray: Array<DoubleArray>
    ): Array<DoubleArray> {
        return firstArray + secondArray
    }

    /**
     * Grows bounding box number datb, stored as [min x, min y, max x, max y], to whole grid cells
     * around p. A NaN minimum means the box is unset, and the box is then set to p's single cell.
     * modulus always uses a 0.0001 base here, so p[0] = 12.34567 snaps to roughly 12.3456 to
     * 12.3457.
     */
    private fun updateBounds(p: DoubleArray, datb: Int) {
        if (data.getBoundingBoxFromOptions(datb)[0].isNaN()) {
            data.getBoundingBoxFromOptions(datb)[0] =
                roundingDouble(p[0] - modulus(p[0], SCALE.toDouble()), 4)
            data.getBoundingBoxFromOptions(datb)[1] =
                roundingDouble(p[1] - modulus(p[1], SCALE.toDouble()), 4)
            data.getBoundingBoxFromOptions(datb)[2] =
                roundingDouble(p[0] - modulus(p[0], SCALE.toDouble()) + SCALE, 4)
            data.getBoundingBoxFromOptions(datb)[3] =
                roundingDouble(p[1] - modulus(p[1], SCALE.toDouble()) + SCALE, 4)
        } else {
            // Only the side that p crosses is moved; a point already inside leaves the box
            // unchanged.
            if (p[0] >= data.getBoundingBoxFromOptions(datb)[2]) {
                data.getBoundingBoxFromOptions(datb)[2] =
                    roundingDouble(p[0] - modulus(p[0], SCALE.toDouble()) + SCALE, 4)
            } else if (p[0] < data.getBoundingBoxFromOptions(datb)[0]) {
                data.getBoundingBoxFromOptions(datb)[0] =
                    roundingDouble(p[0] - modulus(p[0], SCALE.toDouble()), 4)
            }

            if (p[1] >= data.getBoundingBoxFromOptions(datb)[3]) {
                data.getBoundingBoxFromOptions(datb)[3] =
                    roundingDouble(p[1] - modulus(p[1], SCALE.toDouble()) + SCALE, 4)
            } else if (p[1] < data.getBoundingBoxFromOptions(datb)[1]) {
                data.getBoundingBoxFromOptions(datb)[1] =
                    roundingDouble(p[1] - modulus(p[1], SCALE.toDouble()), 4)
            }
        }

    }

    /**
     * Inserts p into strip latInd at its sorted position and returns that position. The caller
     * must have created the strip beforehand, except for strip 0 of an empty store, which is
     * created here.
     */
    private fun insertPoint(p: DoubleArray, latInd: Int, datd: Int): Int {
        if (data.getDataFromOptions(datd).isEmpty()) {
            data.getDataFromOptions(datd).add(ArrayList())
        }
        val index = findData(p, latInd, datd)
        data.getDataFromOptions(datd)[latInd].add(
            index,
            p
        )
        return index
    }

    /**
     * Stores a sounding and returns [strip, position], or [-1, -1] when it has no depth or its
     * depth is near zero. Box number datd - 1 belongs to data set datd.
     */
    private fun addPoint(p: DoubleArray, datd: Int): IntArray {
        val results = IntArray(2)
        if (p.size < 3 || p[2] <= Math.ulp(1.0) * 10) {
            return intArrayOf(-1, -1)
        }
        val datb = datd - 1
        // The first sounding goes to strip 0, and the box is created from it afterwards.
        if (data.getDataFromOptions(datd).isEmpty() || data.getDataFromOptions(datd)[0].isEmpty()) {
            val index = insertPoint(p, 0, datd)
            results[0] = 0
            results[1] = index

            updateBounds(p, datb)

        } else {
            var latInd = getLatIndex(p, datb)
            // p lies before the first strip, so empty strips are prepended until p belongs at
            // index 0. For an index of -2 two strips are added and the old strip 0 becomes strip
            // 2.
            if (latInd < 0) {
                while (latInd < 0) {
                    data.getDataFromOptions(datd).add(0, ArrayList())
                    latInd++
                }
                val index = insertPoint(p, 0, datd)
                results[0] = 0
                results[1] = index

            } else {
                // p lies past the last strip, so empty strips are appended up to its index.
                if (data.getDataFromOptions(datd).size < latInd + 1) {
                    for (i in data.getDataFromOptions(datd).size until latInd + 1) {
                        data.getDataFromOptions(datd).add(ArrayList())
                    }
                }
                val index = insertPoint(p, latInd, datd)
                results[0] = latInd
                results[1] = index
            }
            // The box is moved only after insertion, because getLatIndex above measured p against
            // the old minimum; moving the minimum here keeps index 0 aligned with the prepended
            // strips.
            updateBounds(p, datb)
        }

        return results
    }

    /**
     * Writes one control-point depth into the raster and grows the grid in whole blocks when p
     * falls outside it. The grid is indexed [y][x] and each entry uses only slot 2 for depth.
     * Returns true when the grid size changed.
     */
    private fun addRasterPoint(p: DoubleArray): Boolean {
        var updated = false
        val rowsLength = data.rasterData.size
        var colLength: Int = if (rowsLength == 0) -1 else data.rasterData[0].size
        var ind: IntArray

        // The first raster point creates a single RASTER_IMAGE_SCALE square block of zeros with p
        // at its origin.
        if (rowsLength == 0) {
            updated = true
            for (i in 0 until RASTER_IMAGE_SCALE) {
                val newRow = ArrayList<DoubleArray>()
                for (j in 0 until RASTER_IMAGE_SCALE) {
                    newRow.add(point(0.0, 0.0, 0.0))
                }
                data.rasterData.add(newRow)
            }
            data.rasterData[0][0][2] = p[2]
            updateBounds(p, 2)
        } else {
            ind = getRasterControlIndex(p)
            // Prepends exactly the missing columns. Because control indices are multiples of
            // RASTER_IMAGE_SCALE, an index of -20 adds 20 columns, which is two blocks.
            if (ind[0] < 0) {
                updated = true
                for (i in 0 until rowsLength) {
                    for (j in 0 until 0 - ind[0]) {
                        data.rasterData[i].add(0, point(0.0, 0.0, 0.0))
                    }
                }
            } else if (ind[0] >= colLength) {
                // Appends up to p's column plus one more block, so the block to p's right also
                // fits.
                updated = true
                for (i in 0 until rowsLength) {
                    for (j in 0 until ind[0] - colLength + RASTER_IMAGE_SCALE) {
                        data.rasterData[i].add(point(0.0, 0.0, 0.0))
                    }
                }
            }
            // The column count is read again because rows added below must match the widened rows.
            colLength = data.rasterData[0].size


            if (ind[1] < 0) {
                updated = true
                for (i in 0 until 0 - ind[1]) {
                    val newRow = ArrayList<DoubleArray>()
                    for (j in 0 until colLength) {
                        newRow.add(point(0.0, 0.0, 0.0))
                    }
                    data.rasterData.add(0, newRow)
                }
            } else if (ind[1] >= rowsLength) {
                updated = true
                for (i in 0 until ind[1] - rowsLength + RASTER_IMAGE_SCALE) {
                    val newRow = ArrayList<DoubleArray>()
                    for (j in 0 until colLength) {
                        newRow.add(point(0.0, 0.0, 0.0))
                    }
                    data.rasterData.add(newRow)
                }
            }

            // The box is moved first and the index is recomputed, so p lands at its shifted
            // position; the index taken before growth could be negative.
            updateBounds(p, 2)
            ind = getRasterControlIndex(p)
            data.rasterData[ind[1]][ind[0]][2] = p[2]
        }
        return updated


    }

    /**
     * Refreshes the raster around a new sounding in two passes: control points in nearby cells get
     * fitted depths, then the blocks around p are filled from their four corners. Returns
     * [changed, minX, minY, maxX, maxY] for the affected index range, clamped to the grid, or [0,
     * -1, -1, -1, -1].
     */
    private fun updateRaster(p: DoubleArray): IntArray {
        var update = false

        var x: Double
        var y: Double

        // Add raster points for the grid cells close to the sounding
        // After all singular soundings have been added, only then update big blocks
        var coord = point(
            roundingDouble(p[0] - modulus(p[0], RASTER_SCALE.toDouble()), 4),
            roundingDouble(p[1] - modulus(p[1], RASTER_SCALE.toDouble()), 4)
        )

        // Scans from one cell below p's cell to about two cells above it on each axis; the Float
        // step can shift the exact count by one.
        x = coord[0] - RASTER_SCALE
        while (x <= coord[0] + RASTER_INF) {
            y = coord[1] - RASTER_SCALE
            while (y <= coord[1] + RASTER_INF) {
                val gridPoint = point(roundingDouble(x, 4), roundingDouble(y, 4))
                if (isCloseEnough(p, gridPoint, INF_DIST2.toDouble())) {

                    // Was within the range of the sounding, so we can interpolate its depth
                    val adjacent = findInfluentialPoints(gridPoint, 1)
                    // Four soundings are cut down to the triangle that holds the grid point.
                    val refAdjacent = refinePoints(gridPoint, adjacent)
                    gridPoint[2] = interpolateDepth(gridPoint, refAdjacent)
                    // The half-cell offset places the point inside its cell, so the floor in
                    // getRasterControlIndex does not land on a cell edge. The flag becomes true
                    // once any call has resized the grid.
                    if (addRasterPoint(point(gridPoint[0] + 0.00005f, gridPoint[1] + 0.00005f, gridPoint[2])) || update) {
                        update = true
                    }
                }
                y += 0.0001f
            }
            x += 0.0001f
        }

        // Now we need to go through the big chunks of square images
        // So we get the new depth arrays for the new soundings
        val renderMaxX = data.rasterData.size
        // Column count, read from the first row; the name is taken as it stands.
        val renderMaxY = data.rasterData[0].size

        coord = doubleArrayOf(
            roundingDouble(p[0], 4),
            roundingDouble(p[1], 4),
            p[2]
        )

        // The block pass steps over every cell within RASTER_INF of p's position on both axes.
        x = coord[0] - RASTER_INF
        while (x <= coord[0] + RASTER_INF) {
            y = coord[1] - RASTER_INF
            while (y <= coord[1] + RASTER_INF) {
                val ind = getRasterControlIndex(point(roundingDouble(x, 4), roundingDouble(y, 4)))

                // Skips blocks whose far corner would fall outside the grid, since a corner
                // RASTER_IMAGE_SCALE away must be a valid index.
                if (ind[0] < 0 || ind[0] >= renderMaxY - RASTER_IMAGE_SCALE || ind[1] < 0 || ind[1] >= renderMaxX - RASTER_IMAGE_SCALE) {
                } else {
                    try {
                        // Corners are passed in the order origin, +x, +x+y, +y, which matches the
                        // edge pairs interpolateSquare walks.
                        val image = interpolateSquare(
                            doubleArrayOf(
                                data.rasterData[ind[1]][ind[0]][2],
                                data.rasterData[ind[1]][ind[0] + RASTER_IMAGE_SCALE][2],
                                data.rasterData[ind[1] + RASTER_IMAGE_SCALE][ind[0] + RASTER_IMAGE_SCALE][2],
                                data.rasterData[ind[1] + RASTER_IMAGE_SCALE][ind[0]][2]
                            ), RASTER_IMAGE_SCALE, RASTER_IMAGE_SCALE
                        )

                        for (i in image.indices) {
                            for (j in image[i].indices) {
                                // Unfilled (zero) and NaN cells are not written, so known depths
                                // survive triangle or early-return fills.
                                if (image[i][j].isNaN() || image[i][j] <= 0) {
                                    continue
                                }
                                data.rasterData[ind[1] + i][ind[0] + j][2] = image[i][j]
                            }
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                y += RASTER_SCALE
            }
            x += RASTER_SCALE
        }

        var results = intArrayOf(if (update) 1 else 0, -1, -1, -1, -1)

        if (update) {
            // The range spans p ± RASTER_INF, widened by one block toward the maximum so the
            // blocks filled above are included.
            val minPoint = getRasterControlIndex(point(p[0] - RASTER_INF, p[1] - RASTER_INF, 0.0))
            val maxPoint = getRasterControlIndex(point(p[0] + RASTER_INF, p[1] + RASTER_INF, 0.0))
            maxPoint[0] = maxPoint[0] + RASTER_IMAGE_SCALE
            maxPoint[1] = maxPoint[1] + RASTER_IMAGE_SCALE

            if (minPoint[0] < 0) {
                minPoint[0] = 0
            }
            if (minPoint[1] < 0) {
                minPoint[1] = 0
            }

            if (maxPoint[0] > data.rasterData[0].size - 1) {
                maxPoint[0] = data.rasterData[0].size - 1
            }
            if (maxPoint[1] > data.rasterData.size - 1) {
                maxPoint[1] = data.rasterData.size - 1
            }
            results = intArrayOf(
                1,
                minPoint[0],
                minPoint[1],
                maxPoint[0],
                maxPoint[1]
            )
        }
        return results
    }


    /**
     * Public entry: the sounding is stored as x = lng, y = lat.
     */
    fun addPointAndUpdateRasterData(
        lat: Double,
        lng: Double,
        depth: Float
    ) {
        val coord = point(lng, lat, depth.toDouble())
        // Stored before the raster pass, so the new sounding is among the points that
        // findInfluentialPoints can pick.
        addPoint(coord, 1)

        updateRaster(coord)
    }

    /**
     * Packs a position and depth together with three more components into a six-element array.
     */
    private fun contourPoint(x: Double, y: Double, z: Float, norm0: Float, norm1: Float, norm2: Float): DoubleArray {
        return doubleArrayOf(
            x,
            y,
            z.toDouble(),
            norm0.toDouble(),
            norm1.toDouble(),
            norm2.toDouble()
        )
    }

    /**
     * Floored remainder that is never negative. Any base other than exactly 3.0 is replaced by
     * 0.0001, so x = -0.00003 gives 0.00007.
     */
    private fun modulus(x: Double, n: Double): Double {
        var base = n
        if (base != 3.0) {
            base = 0.0001
        }
        var result = x % base
        if (result < 0) {
            result += base
        }
        return result
    }

    companion object {

        // Grid cell size used for the bounding boxes
        private const val SCALE = 0.0001f
        /**
         * Raster cell size; control points sit at multiples of it from the raster box minimum.
         */
        private const val RASTER_SCALE = 0.0001f
        /**
         * Reach of both raster passes around a sounding, two cells.
         */
        private const val RASTER_INF = 0.0002f

        private const val INF_DIST = 5
        /**
         * Squared influence radius in cells, used by isCloseEnough; 25 means about 5 cells.
         */
        private const val INF_DIST2 = INF_DIST * INF_DIST

        /**
         * Raster entries per cell on each axis, and the side length of each block that
         * interpolateSquare fills.
         */
        private const val RASTER_IMAGE_SCALE = 10
    }
}
