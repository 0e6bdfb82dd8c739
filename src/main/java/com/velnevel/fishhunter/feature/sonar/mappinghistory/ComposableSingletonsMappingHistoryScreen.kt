/*
 * Holds prebuilt icon composables for the mapping history screen. Each is a fixed lambda with no
 * parameters, so the same instance can be passed wherever that icon is needed.
 */
package com.velnevel.fishhunter.feature.sonar.mappinghistory

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.size

internal object `ComposableSingletons$MappingHistoryScreenKt` {

    /**
     * Carries the "backIcon" description, so screen readers announce it, unlike the other two
     * icons.
     */
    internal val `lambda-1`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.ArrowBack,
            contentDescription = "backIcon"
        )
    }

    /**
     * A null description marks it as decorative, and the white tint is fixed rather than taken
     * from the surrounding content color.
     */
    internal val `lambda-2`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Delete,
            contentDescription = null,
            tint = Color.White
        )
    }

    /**
     * Sized explicitly to 40 dp instead of the default icon size, and left without a description.
     */
    internal val `lambda-3`: @Composable () -> Unit = {
        Icon(
            modifier = Modifier.size(40.dp),
            imageVector = Icons.Filled.MyLocation,
            contentDescription = null
        )
    }
}
