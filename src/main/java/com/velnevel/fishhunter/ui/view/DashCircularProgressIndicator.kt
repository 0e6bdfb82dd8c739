package com.velnevel.fishhunter.ui.view

import androidx.compose.foundation.Canvas
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import kotlin.math.cos
import kotlin.math.sin

/**
 * Five dots running round a circle, each at the angle its ProgressState slot gives.
 */
@Composable
fun DashCircularProgressIndicator(modifier: Modifier = Modifier) {
    val progressState: ProgressState = remember { ProgressStateImpl() }
    LaunchedEffect(Unit) { progressState.start(this) }
    val color = MaterialTheme.colors.primary
    Canvas(modifier = modifier) {
        val dotRadius = size.minDimension / 10f
        val circleRadius = size.minDimension / 2f - dotRadius
        for (i in 0 until 5) {
            // Angle 0 is the top of the circle, growing clockwise.
            val angle = progressState[i]
            drawCircle(
                color = color,
                radius = dotRadius,
                center = center + Offset(circleRadius * sin(angle), -circleRadius * cos(angle))
            )
        }
    }
}
