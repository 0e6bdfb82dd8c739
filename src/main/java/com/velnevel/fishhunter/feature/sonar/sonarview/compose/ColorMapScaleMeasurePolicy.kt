/*
 * Measures a single child with its width and height constraints exchanged, then reports a layout
 * sized as the child's height by its width, so content drawn sideways claims the space it visually
 * fills.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.compose

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints

internal object ColorMapScaleMeasurePolicy: (
    MeasureScope, Measurable, Constraints
) -> MeasureResult {
    override fun invoke(
        scope: MeasureScope,
        measureable: Measurable,
        constraints: Constraints
    ): MeasureResult {
        // The content is rotated by 270 degrees, so width and height constraints are swapped
        val placeable = measureable.measure(
            Constraints(
                minWidth = constraints.minHeight,
                maxWidth = constraints.maxHeight,
                minHeight = constraints.minWidth,
                maxHeight = constraints.maxWidth
            )
        )

        // Reported size is swapped: a child measured 300 wide and 20 tall gives a 20-wide,
        // 300-tall layout, and the child is placed shifted left by its full width.
        return scope.layout(placeable.height, placeable.width) {
            placeable.place(
                x = -placeable.width,
                y = 0
            )
        }
    }
}
