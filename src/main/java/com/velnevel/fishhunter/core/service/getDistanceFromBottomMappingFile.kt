/*
 * Reads one float distance from a file. It returns 0f when the file is missing, empty or not a
 * number.
 */
package com.velnevel.fishhunter.core.service

import java.io.File

internal suspend fun RawDataFilesLoader.getDistanceFromBottomMappingFile(pathFile: File): Float {
    if (!pathFile.exists()) return 0f
    var path: Float = 0f
    try {
        val myString: String = readFile(pathFile.path)
        if (myString.isNotEmpty()) path = myString.toFloat()
    }catch (e: Exception) {
        e.printStackTrace()
    }
    return path
}
