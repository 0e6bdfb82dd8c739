/*
 * Passes its arguments, in the same order, to decodeBathymetricHistoryData.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

internal suspend fun SonarViewViewModel.loadBathymetricDataLoaded(
    sessionName: String,
    filenames: List<String>,
    endPositionIndex: Int,
    screenWidthInPixel: Float,
) {
    decodeBathymetricHistoryData(
        sessionName, filenames, endPositionIndex, screenWidthInPixel
    )
}
