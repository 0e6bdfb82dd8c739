/*
 * Stores a session's bottom mapping distance as text in distanceFile in the bottom mapping store
 * of the sonar view cache directory; file and I/O errors are printed, not thrown.
 */
package com.velnevel.fishhunter.core.service

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

internal fun RawDataFilesLoader.saveBottomMappingDistanceData(
    sessionName: String,
    distance: Float
) {
    try {
        val dirPath = "data/BottomMappingDataStore/$sessionName/"
        val file = File(
            getSonarViewCacheDirectory(dirPath),
            "distanceFile"
        )

        if (!file.exists()) file.createNewFile()
        // Overwrites any earlier value so the file holds a single distance.
        FileOutputStream(file, false).use {
            // For 12.5f the file holds "12.5", with no trailing newline.
            it.write(distance.toString().toByteArray())
            it.flush()
        }
    } catch (ex: FileNotFoundException) {
        ex.printStackTrace()
    } catch (ex: IOException) {
        ex.printStackTrace()
    }
}
