/*
 * Loads the recorded path of a contour-mapping session from its cached pathFile. If that file is
 * absent, the session's history directory is deleted instead.
 */
package com.velnevel.fishhunter.core.service

import com.velnevel.fishhunter.data.BathymetricData
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

internal suspend fun RawDataFilesLoader.getBathymetricRouteArrayList (
    sessionName: String): List<BathymetricData> {
    var pathList = listOf<BathymetricData>()
    try {
        // The same folder prefix is passed to the delete call below, so both calls resolve the
        // same session folder.
        val caching = "data/ContourMappingDataStore/$sessionName/"
        val pathFile = File(getSonarViewCacheDirectory(caching), "pathFile")
        if (pathFile.exists()) {
            val pathFileInputStream = FileInputStream(pathFile)
            pathList = readBathymetricPathData(pathFileInputStream)
        }else {
            // Without a pathFile the session folder is removed and the empty default list is
            // returned.
            deleteHistorySessionDirectory("data/ContourMappingDataStore/", sessionName)
        }
    } catch (e: FileNotFoundException) {
        e.printStackTrace()
    } catch (e: IOException) {
        e.printStackTrace()
    }
    return pathList
}
