/*
 * Holds one shared composable lambda that draws a white Wi-Fi icon, 40 dp square, inset by the
 * theme's two spacing. Its content description is null, so accessibility services treat it as
 * decorative.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.modals

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.velnevel.fishhunter.ui.theme.Spacings

internal object ComposableSingletonsBathymetricMapWizardKt {
    /**
     * As a val in an object, this lambda is one instance that every caller reuses across
     * compositions.
     */
    val lambda1: @Composable () -> Unit = {
        Icon(
            modifier = Modifier
                .padding(Spacings.two)
                .size(40.dp),
            imageVector = Icons.Filled.Wifi,
            contentDescription = null,
            tint = Color.White
        )
    }
}
