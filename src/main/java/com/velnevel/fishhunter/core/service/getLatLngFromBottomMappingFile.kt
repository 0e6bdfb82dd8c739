/*
 * Parses a comma-separated latitude and longitude from a file into a LatLng, returning null when
 * the file is missing or its content is unusable.
 */
package com.velnevel.fishhunter.core.service

import com.google.android.gms.maps.model.LatLng
import java.io.File

internal fun RawDataFilesLoader.getLatLngFromBottomMappingFile(pathFile: File): LatLng? {
    if (!pathFile.exists()) {
        return null
    } else {
        var result: LatLng? = null

        try {
            val pathLine: List<String> = readFile(pathFile.path).split(",")

            // For a file holding "45.1,12.3" this yields LatLng(45.1, 12.3); any other count of
            // parts, or a parse failure, leaves null.
            if (pathLine.size == 2) {
                result = LatLng(pathLine[0].toDouble(), pathLine[1].toDouble())
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return result
    }
}
