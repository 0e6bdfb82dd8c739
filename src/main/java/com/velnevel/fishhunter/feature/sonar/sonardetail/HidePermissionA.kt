/*
 * Hides the permission prompt by setting the shared showPermission state to false when invoked.
 */
package com.velnevel.fishhunter.feature.sonar.sonardetail

import androidx.compose.runtime.MutableState

private class HidePermissionA(
    private val showPermission: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPermission.value = false
    }
}
