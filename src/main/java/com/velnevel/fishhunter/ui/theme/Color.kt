/*
 * Fixed ARGB colors that the light and dark palettes in Theme.kt draw on.
 */
package com.velnevel.fishhunter.ui.theme

import androidx.compose.ui.graphics.Color

val Blue900 = Color(0xFF0F238C)
val Blue700 = Color(0xFF2A41AC)
val blue500 = Color(0xFF3A53C3)
val Yellow900 = Color(0xFF8C770F)
val Yellow200 = Color(0xFFFEFEE9)
