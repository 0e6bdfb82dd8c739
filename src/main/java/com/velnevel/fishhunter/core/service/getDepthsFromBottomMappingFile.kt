/*
 * Parses a depth file of two comma-separated numbers into a pair, or returns null when the file is
 * missing or unparsable.
 */
package com.velnevel.fishhunter.core.service

import java.io.File

internal suspend fun RawDataFilesLoader.getDepthsFromBottomMappingFile(pathFile: File): Pair<Float, Float>? {
   if (!pathFile.exists()) return null
        var pather: Pair<Float, Float>? = null
        try {
            val myString: String = readFile(pathFile.path)
            val segments = myString.split(",")
            // For example, "3.5,12.0" gives Pair(3.5f, 12.0f), while text with no comma leaves
            // null.
            if (segments.size == 2)
                pather = Pair(segments[0].toFloat(), segments[1].toFloat())
        }catch (e: Exception) {
            e.printStackTrace()
        }
    return pather
}
