package com.velnevel.fishhunter.ui.view

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.zIndex
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Row

/**
 * Renders items as one row of joined outlined buttons; an empty list draws an empty Row, and the
 * selection is kept locally as well as reported.
 */
@Composable
fun SegmentedControl(
    items: List<String>,
    defaultSelectedItemIndex: Int = 0,
    useFixedWidth: Boolean = false,
    itemWidth: Dp = 120.dp,
    cornerRadius: Int = 10,
    color: Color = MaterialTheme.colors.primary,
    onItemSelection: (selectedItemIndex: Int) -> Unit
) {
    // remember has no key, so a later change to defaultSelectedItemIndex does not move the
    // selection once shown.
    var selectedIndex by remember { mutableStateOf(defaultSelectedItemIndex) }
    // Wrap the buttons in a Row layout for them to be placed on a row
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Draw each button inside the items list
        items.forEachIndexed { index, item ->
            // Set the modifier, offset, and z-index for items inside the segmented
            // control. The z-index of each item will be 0 except for the selected
            // item, which will have a z-index of 1. Each item except the first will be
            // offset by a negative value equal to its index in dp.

            val modifier =
                if (index == 0) {
                    // The selected item is drawn above its neighbours so its full-strength border
                    // covers the faded border it overlaps.
                    when (useFixedWidth) {
                        true -> {
                            Modifier
                                .width(itemWidth)
                                .offset(0.dp, 0.dp)
                                .zIndex(if (selectedIndex == index) 1f else 0f)
                        }
                        false -> {
                            Modifier
                                .wrapContentSize()
                                .offset(0.dp, 0.dp)
                                .zIndex(if (selectedIndex == index) 1f else 0f)
                        }
                    }
                } else {
                    // Shifting item n left by n dp (item 3 by 3 dp) lays each 1 dp border over its
                    // neighbour's, so shared edges show as one line instead of two.
                    when (useFixedWidth) {
                        true -> {
                            Modifier
                                .width(itemWidth)
                                .offset((index * -1).dp, 0.dp)
                                .zIndex(if (selectedIndex == index) 1f else 0f)

                        }
                        false -> {
                            Modifier
                                .wrapContentSize()
                                .offset((index * -1).dp, 0.dp)
                                .zIndex(if (selectedIndex == index) 1f else 0f)
                        }
                    }
                }

            // Set the shape of each item. The shape will vary for the first and last items
            val shape =
                if (index == 0) {
                    // First item
                    RoundedCornerShape(
                        topStartPercent = cornerRadius,
                        topEndPercent = 0,
                        bottomStartPercent = cornerRadius,
                        bottomEndPercent = 0
                    )
                } else if (index == items.size - 1) {
                    // Last item
                    RoundedCornerShape(
                        topStartPercent = 0,
                        topEndPercent = cornerRadius,
                        bottomStartPercent = 0,
                        bottomEndPercent = cornerRadius
                    )
                } else {
                    // Middle items keep square corners. cornerRadius is a percentage of the item's
                    // smaller side, not dp, and a single item gets only the first-item shape, so
                    // its right corners stay square.
                    RoundedCornerShape(0, 0, 0, 0)
                }

            val borderColor = if (selectedIndex == index) {
                color
            } else {
                color.copy(alpha = 0.75f)
            }

            // Use the color palette to specify border color and stroke
            val border = BorderStroke(
                width = 1.dp,
                color = borderColor
            )

            // Set the color of the individual item
            val containerColor =
                if (selectedIndex == index) {
                    // Only the selected item gets a solid fill; clicking any item, including the
                    // one already selected, reports its index to onItemSelection.
                    ButtonDefaults.outlinedButtonColors(
                        backgroundColor = color
                    )
                } else {
                    ButtonDefaults.outlinedButtonColors(
                        backgroundColor = Color.Transparent
                    )
                }

            // Use the previous values to draw the item
            OutlinedButton(
                modifier = modifier,
                onClick = {
                    selectedIndex = index
                    onItemSelection(selectedIndex)
                },
                shape = shape,
                border = border,
                colors = containerColor
            ) {
                // Text is white on the filled selected item and near-full color on the transparent
                // ones.
                Text(
                    text = item,
                    color = if (selectedIndex == index) Color.White else  color.copy(alpha = 0.9f),
                    fontWeight = FontWeight.Normal
                )
            }
        }
    }
}
