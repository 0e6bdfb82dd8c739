/*
 * Wraps content in MaterialTheme with the shared textStyles and Shapes, and picks the dark or
 * light palette from a flag that defaults to the system dark-mode setting.
 */
package com.velnevel.fishhunter.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable

private val DarkColorPalette = darkColors(
    primary = blue500,
    primaryVariant = Blue700,
    secondary = Yellow200
)

private val LightColorPalette = lightColors(
    primary = Blue900,
    primaryVariant = Blue700,
    secondary = Yellow900
)

@Composable
fun FishHunterSonarTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Only primary, primaryVariant and secondary are set, so every other color slot keeps the
    // darkColors or lightColors default.
    val colors = if (darkTheme) {
        DarkColorPalette
    } else {
        LightColorPalette
    }

    MaterialTheme(
        colors = colors,
        typography = textStyles,
        shapes = Shapes,
        content = content
    )
}
