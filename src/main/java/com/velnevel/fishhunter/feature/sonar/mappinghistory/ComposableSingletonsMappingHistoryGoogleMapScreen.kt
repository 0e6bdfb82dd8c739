/*
 * Holds a reusable, parameterless composable that draws the filled back-arrow icon for the
 * map-based mapping history screen.
 */
package com.velnevel.fishhunter.feature.sonar.mappinghistory

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$MappingHistoryGoogleMapScreenKt` {

    /**
     * The "backIcon" description lets screen readers announce the icon.
     */
    internal val `lambda-1`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.ArrowBack,
            contentDescription = "backIcon"
        )
    }
}
