/*
 * Chooses the edit button's text from the shared editing flag, showing a done label while editing
 * and an edit label otherwise, always in white.
 */
package com.velnevel.fishhunter.feature.sonar.mappinghistory

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.velnevel.fishhunter.R

/**
 * Edit button label
 */
internal class EditButtonLabel(private val isEditing: MutableState<Boolean>) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Reading isEditing.value during composition subscribes this label to the state, so
        // toggling it recomposes the text, and the RowScope receiver is unused.
        val label =
            if(isEditing.value) stringResource(id = R.string.button_done)
            else stringResource(id = R.string.button_edit)
        Text(text = label, color= Color.White)
    }
}
