package com.velnevel.fishhunter.feature.sonar.sonarview

import com.velnevel.fishhunter.sonar.ColorMap

/**
 * The sonar colour table (blue for weak returns through cyan and yellow to red), one entry for
 * every sample value 0..255: the shared 255-entry table with its last colour repeated for 255.
 */
private val sonarColorMap: IntArray by lazy {
    val colorMap = ColorMap.getColorMap()
    colorMap + colorMap.last()
}

fun getColorMapArray(): IntArray = sonarColorMap
