/*
 * Builds the path to a session's depthFile under its timestamp folder and returns the parsed depth
 * pair, or null.
 */
package com.velnevel.fishhunter.core.service

import java.io.File

internal suspend fun RawDataFilesLoader.minMaxDepthPairAsync(
    bottomMappingSessionsDirectory: File, timestampString: String
): Pair<Float, Float>? {
    return getDepthsFromBottomMappingFile(
        File(bottomMappingSessionsDirectory, "$timestampString/depthFile")
    )
}
