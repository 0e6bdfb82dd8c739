/*
 * Adds the history list to a LazyListScope as one lazy item per entry in dataList, each rendered
 * by a HistoryItemContent that gets the same units, selection, editing state and callbacks.
 */
package com.velnevel.fishhunter.feature.sonar.mappinghistory

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.velnevel.fishhunter.data.SonarMode
import com.velnevel.fishhunter.data.Units

/**
 * History items builder
 */
internal class HistoryItemsBuilder(
    private val dataList : List<MappingHistoryItem>,
    private val units: Units,
    private val checkedForDelete: Set<Int>,
    private val isEditing: MutableState<Boolean>,
    private val updateCheckedForDelete: (Set<Int>) -> Unit,
    private val onCreateMap: (SonarMode, String?) -> Unit) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Items come from a count and an index, so each row indexes into dataList and an empty
        // list adds nothing, and with no keys supplied, rows are identified only by position.
        scope.items(
            count = dataList.size,
            itemContent = { index ->
                HistoryItemContent(
                    dataList,
                    units,
                    checkedForDelete,
                    isEditing,
                    updateCheckedForDelete,
                    onCreateMap)(this, index)
            }
        )
    }
}
