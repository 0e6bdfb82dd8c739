/*
 * Saves a session's latest latitude and longitude to locationFile in the bottom mapping store,
 * replacing earlier content; I/O errors are printed rather than thrown.
 */
package com.velnevel.fishhunter.core.service

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

internal fun RawDataFilesLoader.saveBottomMappingLocationData(
    sessionName: String,
    lat: Double,
    lng: Double
) {
    try {
        val dirPath = "data/BottomMappingDataStore/$sessionName/"
        val file = File(
            getSonarViewCacheDirectory(dirPath),
            "locationFile"
        )

        if (!file.exists()) file.createNewFile()
        // Opening with append set to false truncates the file, so for lat 45.1 and lng 12.3 it
        // then holds only those two values separated by a tab.
        FileOutputStream(file, false).use {
            it.write("$lat\t$lng".toByteArray())
            it.flush()
        }
    } catch (ex: FileNotFoundException) {
        ex.printStackTrace()
    } catch (ex: IOException) {
        ex.printStackTrace()
    }
}
