package com.velnevel.fishhunter.ui.view

import androidx.compose.material.Divider
import androidx.compose.runtime.Composable

/**
 * Thin full-width line between list rows.
 */
@Composable
fun HorizontalDivider() {
    Divider()
}
