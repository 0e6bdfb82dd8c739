/*
 * Wraps the back callback in a composable icon button that calls onBackPressed on each click.
 */
package com.velnevel.fishhunter.feature.sonar.sonardetail

import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable

private class SonarDetailBackButton(
    private val onBackPressed: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(
            onClick = onBackPressed,
            content = {}
        )
    }
}
