/*
 * Composable that draws one column, aligned to the top and start, holding a fixed "Available WIFI"
 * heading in the theme's body1 style.
 */
package com.velnevel.fishhunter.feature.addsonar.searchdevice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.velnevel.fishhunter.ui.theme.textStyles

@Composable
fun WifiContent() {
    // A bare Modifier gives the column no size, padding or background of its own, so it only wraps
    // its text.
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = "Available WIFI", style = textStyles.body1)
    }
}
