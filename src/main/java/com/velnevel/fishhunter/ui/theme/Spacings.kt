/*
 * Spacing scale in which each named step n equals n times 8 dp, with half at 4 dp.
 */
package com.velnevel.fishhunter.ui.theme

import androidx.compose.ui.unit.dp

object Spacings {
    val half = 4.dp
    val one = 8.dp
    val two = 16.dp
    val three = 24.dp
    val four = 32.dp
    val five = 40.dp
    val six = 48.dp
    val seven = 56.dp
    val eight = 64.dp
}
