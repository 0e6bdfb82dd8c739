/*
 * Records a session's minimum and maximum depth as one tab-separated pair in depthFile in the
 * bottom mapping store of the sonar view cache directory, printing any I/O failure instead of
 * throwing it.
 */
package com.velnevel.fishhunter.core.service

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

internal fun RawDataFilesLoader.saveBottomMappingMinMaxDepthsData(
    sessionName: String,
    minDepth: Float,
    maxDepth: Float
) {
    try {
        // This is the same directory the distance and location files use, so all of a session's
        // bottom mapping files sit together.
        val dirPath = "data/BottomMappingDataStore/$sessionName/"
        val file = File(
            getSonarViewCacheDirectory(dirPath),
            "depthFile"
        )

        if (!file.exists()) file.createNewFile()
        // For minDepth 2.5 and maxDepth 10.0 this writes "2.5\t10.0", replacing any pair saved
        // by an earlier call.
        FileOutputStream(file, false).use { fileOutputStream ->
            fileOutputStream.write("$minDepth\t$maxDepth".toByteArray())
            fileOutputStream.flush()
        }
    } catch (ex: FileNotFoundException) {
        ex.printStackTrace()
    } catch (ex: IOException) {
        ex.printStackTrace()
    }
}
