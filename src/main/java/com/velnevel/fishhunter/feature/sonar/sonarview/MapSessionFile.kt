package com.velnevel.fishhunter.feature.sonar.sonarview

/**
 * Decodes the saved scans of one transducer of a bottom mapping session into its sonar data.
 */
suspend fun mapSessionFile(model: SonarViewViewModel, sessionName: String, filesToMap: List<String>, rangeIndex: Int) {
    model.startBottomMappingSessionLoad(sessionName, filesToMap, rangeIndex)
}
