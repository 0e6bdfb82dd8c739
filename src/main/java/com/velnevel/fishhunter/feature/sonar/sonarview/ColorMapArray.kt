package com.velnevel.fishhunter.feature.sonar.sonarview

import com.velnevel.fishhunter.sonar.ColorMap

/**
 * The sonar colour table (blue for weak returns through cyan and yellow to red), one entry for
 * every sample value 0..255: the shared table of sonar/ColorMap.
 */
fun getColorMapArray(): IntArray = ColorMap.getColorMap()
