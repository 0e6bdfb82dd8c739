/*
 * Loads the screen-sized window of saved bathymetric scan files ending at a history position and
 * passes their bytes to processSavedTxData.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import com.velnevel.fishhunter.core.utils.getPingWidthForSpeed

internal suspend fun SonarViewViewModel.decodeBathymetricHistoryDataBody(
    filenames: List<String>,
    screenWidthInPixel: Float,
    historyEndPositionIndex: Int,
    sessionName: String,
) {
    val numberOfEntries = filenames.size
    // Number of pings that fit on the screen at the current ping width
    val pingsOnScreen = (screenWidthInPixel / getPingWidthForSpeed(connectivityType)).toInt()
    val endIndex = minOf(historyEndPositionIndex, numberOfEntries - 1)
    // For example, 100 files, end 150, 1000 px and ping width 5 give end 99 and start 0.
    val startIndex = maxOf(0, endIndex - pingsOnScreen)
    val filesSlice = filenames.subList(startIndex, endIndex + 1)
    val data = localStoreUpdater.getBathymetricScanByteArrayListForNames(
        sessionName,
        filesSlice,
    )

    processSavedTxData(data, 0)
}
