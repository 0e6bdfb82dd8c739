/*
 * Thin entry points for the mapping history screen: each builds a helper object from its arguments
 * and invokes it at once, so the screen calls plain functions while the behaviour lives in those
 * helpers. The two icons are drawn here directly, with no content description. The composable
 * wrappers must run in composition; the click handlers are plain functions called from callbacks.
 */
package com.velnevel.fishhunter.feature.sonar.mappinghistory

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.velnevel.fishhunter.data.SonarMode
import com.velnevel.fishhunter.data.Units

@Composable
internal fun MappingHistoryTitle(type: MappingHistoryType) {
    HistoryTypeTitle(type)()
}

/**
 * The edit / done toggle of the top bar.
 */
@Composable
internal fun RowScope.EditActions(isEditing: MutableState<Boolean>) {
    // The helper is invoked with this RowScope as its receiver, so the toggle is laid out inside
    // the top bar's row.
    EditTextButton(isEditing)(this)
}

/**
 * Deletes the checked sessions and leaves edit mode.
 */
internal fun DeleteButtonClick(
    onDeleteClick: (Set<Int>) -> Unit,
    checkedForDelete: Set<Int>,
    isEditing: MutableState<Boolean>
) {
    // isEditing is passed as shared MutableState, so a change made by the helper is seen by every
    // composable that reads it.
    DeleteConfirmAction(onDeleteClick, checkedForDelete, isEditing)()
}

@Composable
internal fun DeleteButtonIcon() {
    // Tinted white, unlike the detail arrow below, which keeps the default tint.
    Icon(
        imageVector = Icons.Filled.Delete,
        contentDescription = null,
        tint = Color.White
    )
}

/**
 * Starts a new live map.
 */
internal fun newMapClick(onCreateMap: (SonarMode, String?) -> Unit) {
    CreateLiveMapAction(onCreateMap)()
}

/**
 * One row per history session.
 */
internal fun LazyListScope.MappingHistoryItems(
    list: List<MappingHistoryItem>,
    units: Units,
    checkedForDelete: Set<Int>,
    isEditing: MutableState<Boolean>,
    updateCheckedForDelete: (Set<Int>) -> Unit,
    onCreateMap: (SonarMode, String?) -> Unit
) {
    // This LazyListScope is handed to the builder, so the rows it adds land in the enclosing lazy
    // list.
    HistoryItemsBuilder(list, units, checkedForDelete, isEditing, updateCheckedForDelete, onCreateMap)(this)
}

/**
 * Marks a history row as opening the session.
 */
@Composable
internal fun HistoryItemDetail() {
    Icon(
        imageVector = Icons.Filled.KeyboardArrowRight,
        contentDescription = null
    )
}
