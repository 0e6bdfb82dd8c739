/*
 * Confirms deletion by handing the selected indexes to the delete callback, then leaves edit mode.
 */
package com.velnevel.fishhunter.feature.sonar.mappinghistory

import androidx.compose.runtime.MutableState

/**
 * Delete confirm action
 */
internal class DeleteConfirmAction(
    private val onDeleteClick: (Set<Int>) -> Unit,
    private val checkedForDelete: Set<Int>,
    private val isEditing: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onDeleteClick(checkedForDelete)
        // Resetting the shared flag also switches EditButtonLabel back to its edit text.
        isEditing.value = false
    }
}
