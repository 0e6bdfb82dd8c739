/*
 * Builds the button that switches edit mode, with ToggleEditingAction as the click handler and
 * EditButtonLabel as the content, both sharing one MutableState.
 */
package com.velnevel.fishhunter.feature.sonar.mappinghistory

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Edit text button
 */
internal class EditTextButton(private val isEditing: MutableState<Boolean>) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // remember keyed on the state object keeps one toggle action across recompositions and
        // creates a new one only when a different state instance arrives.
        TextButton(
            onClick = remember(isEditing) { ToggleEditingAction(isEditing) },
            content = { EditButtonLabel(isEditing)(this) }
        )
    }
}
