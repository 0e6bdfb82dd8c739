/*
 * Composes one history row for a given index by looking up its item, deriving the checked status
 * from the delete selection, and wiring a checkbox handler and a click action that opens that
 * session, then draws a divider below it.
 */
package com.velnevel.fishhunter.feature.sonar.mappinghistory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velnevel.fishhunter.data.SonarMode
import com.velnevel.fishhunter.data.Units
import com.velnevel.fishhunter.ui.view.HorizontalDivider

/**
 * History item content
 */
internal class HistoryItemContent(
    private val dataList: List<MappingHistoryItem>,
    private val units: Units,
    private val checkedForDelete: Set<Int>,
    private val isEditing: MutableState<Boolean>,
    private val updateCheckedForDelete: (Set<Int>) -> Unit,
    private val onCreateMap: (SonarMode, String?) -> Unit) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // dataList[index] throws for an index outside the list, but HistoryItemsBuilder passes
        // only indexes below dataList.size, so with checkedForDelete = {0, 2}, row 2 shows checked
        // and row 1 does not.
        HistoryItem(
            item = dataList[index],
            units = units,
            isChecked = checkedForDelete.contains(index),
            updateChecked = CheckedChangeHandler(updateCheckedForDelete, checkedForDelete, index),
            isEditing = isEditing.value,
            onItemClick = OpenHistoryAction(onCreateMap, dataList, index)
        )
        // The divider follows every row, including the last.
        HorizontalDivider()
    }
}
