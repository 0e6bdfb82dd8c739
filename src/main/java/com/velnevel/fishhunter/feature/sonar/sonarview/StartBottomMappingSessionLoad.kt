/*
 * Starts loading a saved bottom-mapping session by passing its name, file list and current index
 * to loadBottomMappingHistoryData.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

internal suspend fun SonarViewViewModel.startBottomMappingSessionLoad(
    sessionName: String,
    filenameList: List<String>,
    currentFilenameListIndex: Int,
) {
    loadBottomMappingHistoryData(
        sessionName,
        filenameList,
        currentFilenameListIndex,
    )
}
