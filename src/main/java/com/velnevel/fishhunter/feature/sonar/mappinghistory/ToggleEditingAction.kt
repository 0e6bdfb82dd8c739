/*
 * Flips the shared editing flag on each call, so one button both enters and leaves edit mode.
 */
package com.velnevel.fishhunter.feature.sonar.mappinghistory

import androidx.compose.runtime.MutableState

/**
 * Toggle editing
 */
internal class ToggleEditingAction(private val isEditing: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        isEditing.value = !isEditing.value
    }
}
