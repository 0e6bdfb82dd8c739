/*
 * Sets the small, medium and large rounded-corner shapes that FishHunterSonarTheme passes to
 * MaterialTheme.
 */
package com.velnevel.fishhunter.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Shapes
import androidx.compose.ui.unit.dp

val Shapes = Shapes(
    small = RoundedCornerShape(4.dp),
    medium = RoundedCornerShape(8.dp),
    large = RoundedCornerShape(16.dp)
)
