/*
 * Reads the stored distance for one bottom-mapping session from distanceFile inside its timestamp
 * folder.
 */
package com.velnevel.fishhunter.core.service

import java.io.File

internal suspend fun RawDataFilesLoader.distanceAsync(
    bottomMappingSessionsDirectory: File, timestampString: String
): Float {
    return getDistanceFromBottomMappingFile(
        File(bottomMappingSessionsDirectory, "$timestampString/distanceFile")
    )
}
