/*
 * Appends a bathymetric record's string form to the session's pathFile in the contour mapping
 * store of the sonar view cache directory, creating the file if needed; I/O errors are printed,
 * not thrown.
 */
package com.velnevel.fishhunter.core.service

import com.velnevel.fishhunter.data.BathymetricData
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

internal fun RawDataFilesLoader.saveBathymetricRouteData(
    sessionName: String,
    bathymetricData: BathymetricData
) {
    try {
        val dirPath = "data/ContourMappingDataStore/$sessionName/"
        val file = File(
            getSonarViewCacheDirectory(dirPath),
            "pathFile"
        )

        if (!file.exists()) file.createNewFile()
        // Append mode keeps earlier records, so repeated calls build the route up in call order.
        FileOutputStream(file, true).use {
            it.write(bathymetricData.toString().toByteArray())
            it.flush()
        }
    } catch (ex: FileNotFoundException) {
        ex.printStackTrace()
    } catch (ex: IOException) {
        ex.printStackTrace()
    }
}
