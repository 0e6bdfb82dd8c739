/*
 * Locates a session's locationFile under its timestamp folder and passes it to the location
 * reader, whose result may be null.
 */
package com.velnevel.fishhunter.core.service

import com.google.android.gms.maps.model.LatLng
import java.io.File

internal suspend fun RawDataFilesLoader.latLngAsync(
    bottomMappingSessionsDirectory: File, timestampString: String
): LatLng? {
    return getLatLngFromBottomMappingFile(
        File(bottomMappingSessionsDirectory, "$timestampString/locationFile")
    )
}
