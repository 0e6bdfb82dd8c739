/*
 * Renders a clickable back arrow, and the class itself is the composable lambda, so an instance
 * goes wherever a @Composable () -> Unit slot is expected.
 */
package com.velnevel.fishhunter.feature.sonar.mappinghistory

import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.velnevel.fishhunter.R

/**
 * Back navigation icon
 */
internal class BackNavigationIcon(private val onBackPressed: () -> Unit) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A click forwards straight to the given callback, and the localized content description
        // labels the icon for accessibility.
        IconButton(
            onClick = onBackPressed
        ) {
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = stringResource(R.string.sonar_cd_navigation_back)
            )
        }
    }
}
