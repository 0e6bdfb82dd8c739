/*
 * Draws a vertical depth ruler on a Compose Canvas, either at the left edge or at a right-side x
 * that depends on full-screen mode. Tick spacing is the screen height in pixels divided across a
 * tick count that depends on the view type and zoom scale. Each major tick gets a depth label
 * formatted for the chosen units. For a fish view the ruler spans 51 ticks over the top 90% of the
 * screen, and its labels scale with the fish view's current depth. Otherwise labels follow the
 * range index plus an offset derived from the pan.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import android.graphics.Typeface

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.sp

import com.velnevel.fishhunter.core.utils.toDisplayText
import com.velnevel.fishhunter.data.ScaleDirection
import com.velnevel.fishhunter.data.Units

/**
 * Left edge x, in px, of left-ruler ticks; minor ticks on the left start at twice this, 20 px.
 */
private const val startXOffset = 10f
/**
 * 51 ticks give 50 gaps, which the fish-view depth per tick (depth / 50) is sized to fill.
 */
private const val numOfTicksForFishView = 51
private const val majorTickLength = 20f
private const val minorTickLength = 10f
/**
 * Rough width per label character, used to right-align labels on the right ruler; e.g. a
 * 4-character label is shifted 56 px left.
 */
private const val singleCharWidth = 14f
private const val tickStrokeWidth = 5f
private val paintColor = Color.White
/*
 The range/gap between the primary ticks on the ruler is as follows by index value
 0 - 0.1f
 1 - 0.2f
 2 - 0.3f
 3 - 0.4f
 4 - 0.5f
 5 - 0.6f
 11 - 0.02f
 14 - 0.05f
  */
@Composable
fun RulerContent(
    modifier: Modifier,
    isFullScreen: Boolean,
    units: Units,
    type: ViewType? = null,
    direction: ScaleDirection = ScaleDirection.LEFT,
    scaleFactor: Float = 1f,
    rangeIndex: Int = 0,
    panYOffset: Float = 0f
) {
    // Nothing is drawn without a view type.
    if (type == null) return
    val config = LocalConfiguration.current
    // Converts dp to px: e.g. 800 dp at 480 dpi gives 800 × 3 = 2400 px. It is var because the
    // fish view shrinks it below.
    var maxRenderHeight = config.screenHeightDp * (config.densityDpi / 160f)
    val maxRenderWidth = config.screenWidthDp * (config.densityDpi / 160f)
    // Calculate the x offset to the right for the right side ruler,
    // using only half the screen width when not in full screen mode
    val rightStartXOffset = (if (!isFullScreen) maxRenderWidth / 2f else maxRenderWidth) - startXOffset - 20f
    // Converts the pan offset into a depth added to every non-fish-view label: the pan as a
    // fraction of the scaled height, times the range's full depth. E.g. pan 240 px, height 2400
    // px, scale 1, range index 2: 0.1 × 30 = 3.
    val maxDepth = (panYOffset / (maxRenderHeight * scaleFactor)).run {
        when (rangeIndex) {
            // Indexes 11 and 14 get full depths 2 and 5, matching their 0.02 and 0.05 gaps times
            // 100 ticks; the else branch equals (index + 1) × 0.1 × 100.
            11 -> this * 2
            14 -> this * 5
            else -> this * (rangeIndex + 1) * 10
        }
    }
    // Non-fish views get 100 / scale + 1 ticks, truncated: scale 1 gives 101, scale 2 gives 51,
    // scale 3 gives 34.
    val numOfTicks = if (type is ViewType.FishView) numOfTicksForFishView else ((100 / scaleFactor) + 1).toInt()
    if (type is ViewType.FishView)
        // Leaves the bottom 10% unused in the fish view, e.g. 2400 px becomes 2160 px.
        maxRenderHeight =
            (maxRenderHeight * (1 - fishViewDepthPositionPercentage))
    // E.g. 2160 px over 50 gaps is 43.2 px per tick. Dividing by numOfTicks − 1 needs at least 2
    // ticks, which holds while scaleFactor is at most 100.
    val gapBetweenTicks = maxRenderHeight / (numOfTicks - 1)
    // Zoomed beyond 2×, every 5th tick is labelled and minor ticks appear; otherwise only every
    // 10th tick is labelled and there are no minor ticks.
    val textInterval = if (scaleFactor > 2f) 5 else 10
    val currentDensity = LocalDensity.current
    // A framework Paint is needed because labels go through nativeCanvas.drawText, while the tick
    // lines use DrawScope.drawLine.
    val paint = Paint().asFrameworkPaint().apply {
        isAntiAlias = true
        textSize = currentDensity.run { 12.sp.toPx() }
        color = Color.White.toArgb()
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    }

    val maxDepthForFishView = if (type is ViewType.FishView) {
        with(type) {
            // A current depth of 0 falls back to the range's full depth, (index + 1) × 10.
            // Dividing by 50 gives the depth per tick, so tick 50 reads the full depth. E.g. index
            // 1 with no current depth gives 20 / 50 = 0.4 per tick.
            val depth = if (fishViewCurrentDepth == 0f) ((fishViewCurrentRangeIndex + 1f) * 10f) else fishViewCurrentDepth
            depth / 50f
        }
    } else 0f
    Canvas(
        modifier
            .fillMaxHeight()
    ) {
        // Major ticks fall on multiples of 5 except 0 and 100, so neither ruler end gets a label.
        // Other positions get a minor tick only when textInterval is 5.
        repeat(numOfTicks) { tickPosition ->
            if (tickPosition % 5 == 0 && tickPosition != 0 && tickPosition != 100) {
                // Draw a longer tick at every 5th point
                val currentDepth = if (type is ViewType.FishView) {
                    // E.g. 0.4 per tick at tick 25 reads 10.
                    maxDepthForFishView * tickPosition
                } else {
                    // Matches the gap table above; unlisted indexes use (index + 1) * 0.1.
                    val depthPerTick = when (rangeIndex) {
                        1 -> 0.2f
                        2 -> 0.3f
                        3 -> 0.4f
                        4 -> 0.5f
                        5 -> 0.6f
                        11 -> 0.02f
                        14 -> 0.05f
                        else -> (rangeIndex + 1) * 0.1f
                    } * tickPosition
                    val startingDepth = maxDepth

                    // Label depth = gap × tick + pan offset, e.g. range index 2 at tick 10 with
                    // offset 3 reads 0.3 × 10 + 3 = 6.
                    depthPerTick + startingDepth
                }

                val text = currentDepth.toDisplayText(units)
                // don't show numeric label if not shown per the text interval, but always show for fish view
                val showTickText = tickPosition % textInterval == 0 || type is ViewType.FishView
                when (direction) {
                    ScaleDirection.LEFT -> {
                        drawLine(
                            color = paintColor,
                            start = Offset(startXOffset, tickPosition * gapBetweenTicks),
                            end = Offset(startXOffset + majorTickLength, tickPosition * gapBetweenTicks),
                            strokeWidth = tickStrokeWidth
                        )
                        // The label starts 10 px past the tick end, with its baseline 10 px below
                        // the tick's y.
                        if (showTickText) drawContext.canvas.nativeCanvas.drawText(
                            text,
                            startXOffset + majorTickLength + 10f,
                            tickPosition * gapBetweenTicks + 10f,
                            paint
                        )
                    }
                    ScaleDirection.RIGHT -> {
                        drawLine(
                            color = paintColor,
                            start = Offset(rightStartXOffset + majorTickLength, tickPosition * gapBetweenTicks),
                            end = Offset(rightStartXOffset, tickPosition * gapBetweenTicks),
                            strokeWidth = tickStrokeWidth
                        )
                        // Right-aligned by estimated width: x = rightStartXOffset − 20 − 14 per
                        // character.
                        if (showTickText) drawContext.canvas.nativeCanvas.drawText(
                            text,
                            rightStartXOffset - 20f - (text.length * singleCharWidth),
                            tickPosition * gapBetweenTicks + 10f,
                            paint
                        )
                    }
                }
            } else if (textInterval == 5) {
                // Draw a shorter tick for all in between 5 points and in between zero and 100 if the interval  is 5.
                val minorStartX = if (direction == ScaleDirection.RIGHT) rightStartXOffset else startXOffset * 2
                // On the right, minor ticks start at rightStartXOffset and extend right inside the
                // major tick's span; on the left they start at 20 px.
                drawLine(
                    color = paintColor,
                    start = Offset(minorStartX, tickPosition * gapBetweenTicks),
                    end = Offset(minorStartX + minorTickLength, tickPosition * gapBetweenTicks),
                    strokeWidth = tickStrokeWidth
                )
            }
        }
    }
}
