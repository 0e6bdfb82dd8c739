package com.velnevel.fishhunter.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Each step is 8dp times its name; Half is 4dp.
 */
object Spacings {
    val Half = 4.dp
    val One = 8.dp
    val Two = 16.dp
    val Three = 24.dp
    val Four = 32.dp
    val Five = 40.dp
    val Six = 48.dp
    val Seven = 56.dp
    val Eight = 64.dp
}
