package com.velnevel.fishhunter.core.sonar

/**
 * Storage of the contour finder: the depth points in rows of latitude with their bounding box,
 * and the raster grid of the map image with its own bounding box. Boxes are [minX, minY, maxX,
 * maxY] and start as NaN until the first point arrives.
 */
class BathymetricContourData {
    private val boundingBoxOfData = doubleArrayOf(Double.NaN, Double.NaN, Double.NaN, Double.NaN)
    val allData: MutableList<MutableList<DoubleArray>> = mutableListOf()
    val boundingBoxOfRaster = doubleArrayOf(Double.NaN, Double.NaN, Double.NaN, Double.NaN)
    val rasterData: MutableList<MutableList<DoubleArray>> = mutableListOf()

    /**
     * Option 2 is the raster box; every other value gives the data box.
     */
    fun getBoundingBoxFromOptions(boundingBoxOption: Int): DoubleArray = when (boundingBoxOption) {
        2 -> boundingBoxOfRaster
        else -> boundingBoxOfData
    }

    /**
     * Option 3 is the raster grid; every other value gives the depth points.
     */
    fun getDataFromOptions(dataOption: Int): MutableList<MutableList<DoubleArray>> = when (dataOption) {
        3 -> rasterData
        else -> allData
    }
}
