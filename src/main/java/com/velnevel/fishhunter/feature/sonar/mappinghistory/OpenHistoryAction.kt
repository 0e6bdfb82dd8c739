/*
 * Opens a stored session by calling the map callback in HISTORY mode with the selected item's
 * session name.
 */
package com.velnevel.fishhunter.feature.sonar.mappinghistory

import com.velnevel.fishhunter.data.SonarMode

/**
 * Open history action
 */
internal class OpenHistoryAction(
    private val onCreateMap: (SonarMode, String?) -> Unit,
    private val dataList: List<MappingHistoryItem>,
    private val index: Int) : () -> Unit {
    override fun invoke() {
        // The item is read from the captured list and index only at click time.
        onCreateMap(SonarMode.HISTORY, dataList[index].sessionName)
    }
}
