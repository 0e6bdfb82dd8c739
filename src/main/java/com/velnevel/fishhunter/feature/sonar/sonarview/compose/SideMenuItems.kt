/*
 * Builds the rows of the sonar side menu as Compose UI: range, power, surface filter, fish
 * sensitivity, color scheme, grid, tilt, orientation and depth color-map controls. Each row holds
 * no persistent state of its own. It either reads plain values and reports edits through
 * callbacks, or writes straight into a MutableState the caller owns, so the caller must recompose
 * with the new value for a change to show. The private helpers SliderWithLabel,
 * RadioButtonWithText and the shared CheckboxWithLabel give the rows a common look.
 * RangeSettingItem also enforces that auto range and shallow water are never both switched on.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.RadioButton
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.material.Slider
import androidx.compose.material.SliderDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.core.utils.toDisplayText
import com.velnevel.fishhunter.core.utils.toFeet
import com.velnevel.fishhunter.data.BottomMappingColorCode
import com.velnevel.fishhunter.data.Fishing3dColorCode
import com.velnevel.fishhunter.data.MapViewOrientation
import com.velnevel.fishhunter.data.TiltLevel
import com.velnevel.fishhunter.data.Units
import com.velnevel.fishhunter.ui.theme.Spacings
import com.velnevel.fishhunter.ui.theme.textStyles
import com.velnevel.fishhunter.ui.view.HorizontalSpacer
import com.velnevel.fishhunter.ui.view.VerticalSpacer
import com.google.accompanist.flowlayout.FlowRow
import com.google.accompanist.flowlayout.SizeMode

import kotlin.math.roundToInt

/**
 * Shared by every label, checkbox and radio button here, so the menu assumes a dark background
 * behind it.
 */
private val fontColor = Color.White
/**
 * Each entry's position is the range index reported through updateRangeInt, not the distance
 * itself. The unit suffix is appended later, in RangeSettingItem.
 */
private val rangeOptionsInMeter = listOf("10", "20", "30", "40", "50")
/**
 * Kept parallel to the metric list, so an index picks the same setting in either unit system; both
 * lists must keep the same length.
 */
private val rangeOptionsInFeet = listOf("33", "66", "99", "133", "166")
/**
 * Full power slider bounds, used when shallow water is off.
 */
private val powerSliderRange = 1f..24f
/**
 * The narrower bounds used in shallow water mode. RangeSettingItem resets power to 1 when that
 * mode is switched on, so the current value already lies inside these bounds.
 */
private val powerSliderRangeForShallowWater = 1f..8f
private val surfaceReverbRange = 0f..11f
private val fishSensitivityRange = 0f..5f
/**
 * The rounded slider position s in this range maps to a maximum depth of (5 - s) * 10 meters in
 * ColorMapScaleItem, so 0 gives 50 and 4 gives 10.
 */
private val bathymetricColorMapScaleRange = 0f..4f
/**
 * Start and end colors of each horizontal gradient swatch, from the shallowest band to the
 * deepest. ColorMapScaleItem reads indices 0 to 4, so this list needs at least five pairs.
 */
private val colorMapPairList = listOf(
    Color(0xFFFFCC99) to Color(0xFFFFA64D),
    Color(0xFFFFFF99) to Color(0xFFFFFF00),
    Color(0xFFB3FF66) to Color(0xFF80FF00),
    Color(0xFF00FF40) to Color(0xFF009926),
    Color(0xFF0000FF) to Color(0xFF000066),
)

/**
 * Shows the range heading, an optional auto checkbox, one radio button per range option and an
 * optional shallow water checkbox. rangeInt is the selected index into the option list.
 */
@Composable
fun RangeSettingItem(
    isAutoRange: Boolean,
    isShallowWater: Boolean,
    showAutoRangeSelector: Boolean,
    showShallowWaterSelector: Boolean,
    rangeInt: Int,
    units: Units,
    updateIsAutoRange: (Boolean) -> Unit,
    updateIsShallowWater: (Boolean) -> Unit,
    updateRangeInt: (Int) -> Unit,
    updatePowerInt: (Int) -> Unit,
) {
    // The resource lookup runs once per option on each recomposition, giving labels made of the
    // number followed by the unit string.
    val rangeOptions = when (units) {
        Units.METRIC -> rangeOptionsInMeter.map { it + stringResource(id = R.string.meter_text) }
        Units.IMPERIAL -> rangeOptionsInFeet.map { it + stringResource(id = R.string.feet_text) }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = Spacings.one, vertical = Spacings.half),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.menu_item_range),
                modifier = Modifier.weight(1f),
                color = fontColor,
            )
            // When the caller hides this selector, auto range can only be changed from elsewhere.
            if (showAutoRangeSelector) {
                CheckboxWithLabel(
                    label = stringResource(R.string.menu_item_auto),
                    isChecked = isAutoRange,
                    updateCheckState = { checked ->
                        if (checked) {
                            // Shallow water is cleared before auto is set, so the two modes are
                            // never reported as on at the same time.
                            updateIsShallowWater(false)
                        }
                        updateIsAutoRange(
                            checked
                        )
                    },
                )
            }
        }
        // FlowRow wraps the options onto more lines when the menu is too narrow for all five.
        FlowRow(
            modifier = Modifier.padding(horizontal = Spacings.half),
            mainAxisSize = SizeMode.Expand,
            mainAxisSpacing = Spacings.two,
        ) {
            // The radio buttons lock whenever range is set automatically or fixed by shallow water
            // mode.
            rangeOptions.forEachIndexed { index, text ->
                RadioButtonWithText(
                    index = index,
                    text = text,
                    rangeInt = rangeInt,
                    enabled = !isAutoRange && !isShallowWater,
                    updateRangeInt = updateRangeInt
                )
            }
        }
        if (showShallowWaterSelector) {
            CheckboxWithLabel(
                modifier = Modifier
                    .align(Alignment.End)
                    .padding(vertical = Spacings.half),
                label = stringResource(R.string.menu_item_shallow_water),
                isChecked = isShallowWater,
                updateCheckState = { checked ->
                    if (checked) {
                        // Switching shallow water on forces auto off, range index 0 and power 1.
                        // This keeps power inside the narrower shallow water slider range.
                        // Switching it off restores none of the earlier values.
                        updateIsAutoRange(false)
                        updateRangeInt(0)
                        updatePowerInt(1)
                    }
                    updateIsShallowWater(checked)
                },
            )
        }
    }
}

/**
 * Power slider whose bounds depend on shallow water mode. It is disabled while auto range is on,
 * since power is then not set by hand.
 */
@Composable
fun PowerSettingItem(
    isAutoRange: Boolean,
    isShallowWater: Boolean,
    powerInt: Float,
    updatePowerInt: (Float) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = Spacings.one, vertical = Spacings.half),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.menu_item_power_slider),
            color = fontColor,
        )
        // The label truncates rather than rounds, so a continuous value of 7.9 displays as "7".
        SliderWithLabel(
            sliderValue = powerInt,
            sliderRange = if (isShallowWater) powerSliderRangeForShallowWater else powerSliderRange,
            label = powerInt.toInt().toString(),
            updateSliderValue = updatePowerInt,
            enabled = !isAutoRange,
        )
    }
}

/**
 * The slider position and its label come from separate inputs. Dragging writes only
 * surfaceReverbInt, so the caller must derive surfaceReverbInMeters from it for the label to
 * follow.
 */
@Composable
fun SurfaceReverbSettingItem(
    surfaceReverbInt: MutableState<Float>,
    surfaceReverbInMeters: Float,
    units: Units,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = Spacings.one, vertical = Spacings.half),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.menu_item_surface_filter),
            color = fontColor,
        )
        // The slider value is a position in 0..11, not a distance. Only the label carries a unit.
        SliderWithLabel(
            sliderValue = surfaceReverbInt.value,
            sliderRange = surfaceReverbRange,
            label = when (units) {
                // toDisplayText does the formatting and any unit conversion from the meter value.
                // This branch only picks the matching unit suffix.
                Units.METRIC -> "${surfaceReverbInMeters.toDisplayText(Units.METRIC)}${
                    stringResource(R.string.meter_text)
                }"
                Units.IMPERIAL -> "${surfaceReverbInMeters.toDisplayText(Units.IMPERIAL)}${
                    stringResource(R.string.feet_text)
                }"
            },
            updateSliderValue = { surfaceReverbInt.value = it },
        )
    }
}

/**
 * Slider for fish sensitivity in 0..5. The value is passed through unchanged and displayed
 * truncated to an integer, so 2.7 shows as "2".
 */
@Composable
fun FishSensitivitySettingItem(
    fishSensitivityIndex: Float,
    updateFishSensitivityIndex: (Float) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = Spacings.one, vertical = Spacings.half),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.menu_item_fish_sensitivity),
            color = fontColor,
        )
        SliderWithLabel(
            sliderValue = fishSensitivityIndex,
            sliderRange = fishSensitivityRange,
            label = fishSensitivityIndex.toInt().toString(),
            updateSliderValue = updateFishSensitivityIndex,
        )
    }
}

/**
 * Two-way choice for the 3D fishing view palette. Clicking a button writes the enum straight into
 * the caller's state.
 */
@Composable
fun Fishing3dColorSelectorItem(colorCode: MutableState<Fishing3dColorCode>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = Spacings.one, vertical = Spacings.half),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.menu_item_color),
            color = fontColor,
        )
        // Both buttons take weight 1, so they split the row evenly whatever their label lengths.
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButtonWithLabel(
                modifier = Modifier.weight(1f),
                label = stringResource(R.string.menu_item_color),
                labelOnLeft = false,
                selected = (colorCode.value == Fishing3dColorCode.COLOR)
            ) {
                colorCode.value = Fishing3dColorCode.COLOR
            }
            RadioButtonWithLabel(
                modifier = Modifier.weight(1f),
                label = stringResource(R.string.menu_item_orange),
                labelOnLeft = false,
                selected = (colorCode.value == Fishing3dColorCode.ORANGE)
            ) {
                colorCode.value = Fishing3dColorCode.ORANGE
            }
        }
    }
}

/**
 * Two independent toggles for the distance and depth grids. Each writes straight into its own
 * caller-owned state.
 */
@Composable
fun GridVisibilityItem(showDistanceGrid: MutableState<Boolean>, showDepthGrid: MutableState<Boolean>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = Spacings.one, vertical = Spacings.half),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.menu_item_grid),
            color = fontColor,
        )
        Row(
            modifier = Modifier.padding(vertical = Spacings.two),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CheckboxWithLabel(
                modifier = Modifier.weight(1f),
                label = stringResource(R.string.text_distance),
                labelOnLeft = false,
                isChecked = showDistanceGrid.value,
                updateCheckState = { showDistanceGrid.value = !showDistanceGrid.value }
            )
            CheckboxWithLabel(
                modifier = Modifier.weight(1f),
                label = stringResource(R.string.text_depth),
                labelOnLeft = false,
                isChecked = showDepthGrid.value,
                updateCheckState = { showDepthGrid.value = !showDepthGrid.value }
            )
        }
    }
}

/**
 * Same two-button pattern as the fishing color selector, but it writes the bottom mapping palette.
 */
@Composable
fun BottomMappingColorSelectorItem(colorCode: MutableState<BottomMappingColorCode>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = Spacings.one, vertical = Spacings.half),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.menu_item_color),
            color = fontColor,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButtonWithLabel(
                modifier = Modifier.weight(1f),
                label = stringResource(R.string.menu_item_color),
                labelOnLeft = false,
                selected = (colorCode.value == BottomMappingColorCode.COLOR)
            ) {
                colorCode.value = BottomMappingColorCode.COLOR
            }
            RadioButtonWithLabel(
                modifier = Modifier.weight(1f),
                label = stringResource(R.string.menu_item_green),
                labelOnLeft = false,
                selected = (colorCode.value == BottomMappingColorCode.GREEN)
            ) {
                colorCode.value = BottomMappingColorCode.GREEN
            }
        }
    }
}

/**
 * Chooses between medium and full tilt. Either button overwrites the caller's tilt state directly.
 */
@Composable
fun TiltLevelItem(tiltLevel: MutableState<TiltLevel>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = Spacings.one, vertical = Spacings.half),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.menu_item_tilt),
            color = fontColor,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButtonWithLabel(
                modifier = Modifier.weight(1f),
                label = stringResource(R.string.menu_item_tilt_med),
                labelOnLeft = false,
                selected = (tiltLevel.value == TiltLevel.MED)
            ) {
                tiltLevel.value = TiltLevel.MED
            }
            RadioButtonWithLabel(
                modifier = Modifier.weight(1f),
                label = stringResource(R.string.menu_item_tilt_full),
                labelOnLeft = false,
                selected = (tiltLevel.value == TiltLevel.FULL)
            ) {
                tiltLevel.value = TiltLevel.FULL
            }
        }
    }
}

/**
 * Three-way orientation choice. Front and left share the weighted row, while right sits alone on
 * the line below.
 */
@Composable
fun MapViewOrientationItem(mapViewOrientation: MutableState<MapViewOrientation>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = Spacings.one, vertical = Spacings.half),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.menu_item_orientation),
            color = fontColor,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButtonWithLabel(
                modifier = Modifier.weight(1f),
                label = stringResource(R.string.menu_item_front),
                labelOnLeft = false,
                selected = (mapViewOrientation.value == MapViewOrientation.FRONT)
            ) {
                mapViewOrientation.value = MapViewOrientation.FRONT
            }
            RadioButtonWithLabel(
                modifier = Modifier.weight(1f),
                label = stringResource(R.string.menu_item_left),
                labelOnLeft = false,
                selected = (mapViewOrientation.value == MapViewOrientation.LEFT)
            ) {
                mapViewOrientation.value = MapViewOrientation.LEFT
            }
        }
        // Without a weight modifier this button takes only its natural width.
        RadioButtonWithLabel(
            label = stringResource(R.string.menu_item_right),
            labelOnLeft = false,
            selected = (mapViewOrientation.value == MapViewOrientation.RIGHT)
        ) {
            mapViewOrientation.value = MapViewOrientation.RIGHT
        }
    }
}

/**
 * Shows a five-band depth legend beside a vertical scale slider. The slider position sets how deep
 * the legend's bands go, and the resulting maximum depth in meters is reported to the caller only
 * when a drag ends.
 */
@Composable
fun ColorMapScaleItem(
    units: Units,
    updateBathymetricMaxDepthForColor: (Int) -> Unit,
) {
    // Local state that starts at 0 on each fresh composition, which means a 50 m maximum depth.
    // Nothing is reported until the user finishes a drag.
    val colorMapScale = remember { mutableStateOf(0f) }
    // Keyed on units so a unit change rebuilds the derived value. The derivedStateOf inside
    // recomputes only when the rounded scale result could change.
    val interval = remember(colorMapScale, units) {
        derivedStateOf {
            // With s as the rounded slider value, the max depth is (5 - s) * 10 m. For example, s
            // = 0 gives 50 m and s = 4 gives 10 m.
            val maxDepthInMeter = (4 - colorMapScale.value.roundToInt() + 1) * 10
            when (units) {
                // The band width is one fifth of the max depth, and integer division is exact here
                // because the max depth is a multiple of 10. So 50 m gives 10 m bands and 10 m
                // gives 2 m bands.
                Units.METRIC -> maxDepthInMeter / 5
                // The max depth is converted to feet before dividing by five, then rounded to a
                // whole number, so imperial band edges are multiples of that rounded width.
                Units.IMPERIAL -> (maxDepthInMeter.toFloat().toFeet() / 5).roundToInt()
            }
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = Spacings.one, vertical = Spacings.half),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.menu_item_color_map),
                color = fontColor,
            )
            (0..4).forEach {
                // Band index it picks the swatch colors and also scales the interval for its depth
                // limits.
                val colorPair = colorMapPairList[it]
                VerticalSpacer(height = Spacings.half)
                Row(
                    verticalAlignment = Alignment.Top
                ) {
                    Box(
                        modifier = Modifier
                            .size(80.dp, 20.dp)
                            .background(Brush.horizontalGradient(listOf(colorPair.first, colorPair.second)))
                    )
                    HorizontalSpacer(width = Spacings.half)
                    val unitText = when(units) {
                        Units.METRIC -> stringResource(R.string.meter_text)
                        Units.IMPERIAL -> stringResource(R.string.feet_text)
                    }
                    // The last band is open-ended. With a 10 m interval the labels read "0m - 10m"
                    // through "30m - 40m", then "40m+".
                    val text = if (it == 4) {
                        "${it * interval.value}${unitText}+"
                    } else {
                        "${interval.value * it}${unitText} - ${interval.value * (it + 1)}${unitText}"
                    }
                    Text(
                        text = text,
                        color = fontColor,
                        style = textStyles.body2,
                    )
                }
            }
        }
        // Second column holding the scale number and the rotated slider.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Shows 5 - s, so the scale reads 5 at the bottom slider position and 1 at the top,
            // matching the max depth divided by ten.
            Text(
                text = "${stringResource(R.string.menu_item_scale)} ${4 - colorMapScale.value.roundToInt() + 1}",
                color = fontColor,
            )
            VerticalSpacer(height = Spacings.half)
            // Continuous slider over 0..4. Its value is rounded wherever it is used, so the legend
            // jumps between five fixed scales.
            Slider(
                value = colorMapScale.value,
                onValueChange = { colorMapScale.value = it },
                // Rotated so the slider runs vertically, with width and height swapped for layout
                modifier = Modifier
                    .graphicsLayer {
                        // A 270 degree rotation about the top-left corner turns the horizontal
                        // track upright.
                        rotationZ = 270f
                        transformOrigin = TransformOrigin(0f, 0f)
                    }
                    .layout { measurable, constraints ->
                        val placeable = measurable.measure(
                            Constraints(
                                minWidth = constraints.minHeight,
                                maxWidth = constraints.maxHeight,
                                minHeight = constraints.minWidth,
                                maxHeight = constraints.maxWidth,
                            )
                        )
                        // The reported footprint is height by width, so the parent reserves a
                        // tall, narrow slot. The negative x offset together with the rotation
                        // about the top-left corner brings the drawn slider into that slot.
                        layout(placeable.height, placeable.width) {
                            placeable.place(-placeable.width, 0)
                        }
                    }
                    .width(120.dp)
                    .height(50.dp),
                steps = 0,
                valueRange = bathymetricColorMapScaleRange,
                onValueChangeFinished = { updateBathymetricMaxDepthForColor((4 - colorMapScale.value.roundToInt() + 1) * 10) },
                colors = SliderDefaults.colors(
                    thumbColor = Color.White,
                    activeTrackColor = Color.Red,
                    inactiveTrackColor = Color.LightGray,
                    disabledActiveTrackColor = Color.LightGray
                ),
            )
        }
    }
}

/**
 * Slider with a fixed-width value label on its right. It stores nothing, so the thumb moves only
 * when the caller passes back the updated sliderValue.
 */
@Composable
private fun SliderWithLabel(
    sliderValue: Float,
    sliderRange: ClosedFloatingPointRange<Float>,
    label: String,
    updateSliderValue: (Float) -> Unit,
    enabled: Boolean = true,
) {
    Row(
        modifier = Modifier
            .padding(vertical = Spacings.half),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // steps = 0 makes the slider continuous. Callers truncate or format the raw float for
        // display.
        Slider(
            value = sliderValue,
            onValueChange = { updateSliderValue(it) },
            modifier = Modifier.weight(1f),
            enabled = enabled,
            valueRange = sliderRange,
            steps = 0,
            onValueChangeFinished = {},
            colors = SliderDefaults.colors(
                thumbColor = Color.White,
                activeTrackColor = Color.Red,
                inactiveTrackColor = Color.LightGray,
                disabledActiveTrackColor = Color.LightGray
            ),
        )
        HorizontalSpacer(width = Spacings.one)
        // The fixed 28 dp width keeps the slider length constant as the label text changes, for
        // example from "9" to "24".
        Text(
            text = label,
            modifier = Modifier.width(28.dp),
            color = fontColor,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Stateless checkbox with a clickable label on either side. The shown state is always isChecked,
 * so a tap has no visible effect until the caller feeds back the new value.
 */
@Composable
fun CheckboxWithLabel(
    modifier: Modifier = Modifier,
    label: String,
    labelOnLeft: Boolean = true,
    isChecked: Boolean,
    updateCheckState: (Boolean) -> Unit
) {
    // The whole row is clickable and reports the negation of the current state, so taps on the
    // label toggle just as taps on the box do.
    Row(
        modifier = modifier.clickable(onClick = { updateCheckState(!isChecked) }),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (labelOnLeft) {
            Text(
                text = label,
                color = fontColor,
            )
            HorizontalSpacer(width = Spacings.half)
        }
        // The box's own click also goes to updateCheckState, with the value the Checkbox supplies.
        // The row handler and this one therefore report the same toggled value.
        Checkbox(
            checked = isChecked,
            onCheckedChange = { updateCheckState(it) },
            modifier = Modifier.size(20.dp),
            colors = CheckboxDefaults.colors(
                checkedColor = Color.Green,
                uncheckedColor = fontColor
            ),
        )
        // Exactly one of the two label branches runs, placing the spacer between the label and the
        // box on whichever side the label is on.
        if (!labelOnLeft) {
            HorizontalSpacer(width = Spacings.half)
            Text(
                text = label,
                color = fontColor,
            )
        }
    }
}

/**
 * One range option. It is selected when its index equals rangeInt, and a click reports that index
 * rather than the displayed text.
 */
@Composable
private fun RadioButtonWithText(
    index: Int,
    text: String,
    rangeInt: Int,
    enabled: Boolean,
    updateRangeInt: (Int) -> Unit
) {
    val selected = (index == rangeInt)
    // The selectable row makes the text part of the click target. When enabled is false the row
    // ignores clicks.
    Row(
        modifier = Modifier
            .selectable(
                selected = selected,
                enabled = enabled,
                onClick = { updateRangeInt(index) },
            )
            .padding(vertical = Spacings.one),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Its onClick reports the same index as the row, so a tap on the button or on the text has
        // the same effect. The end padding falls inside the 20 dp size, leaving less room for the
        // button drawing.
        RadioButton(
            selected = selected,
            onClick = { updateRangeInt(index) },
            modifier = Modifier
                .size(20.dp)
                .padding(end = Spacings.one),
            enabled = enabled,
            colors = RadioButtonDefaults.colors(
                selectedColor = Color.Green,
                unselectedColor = fontColor,
                disabledColor = Color.LightGray,
            ),
        )
        // The text carries no disabled styling, so only the button turns gray when range is
        // automatic or shallow water is on.
        Text(
            text = text,
            color = fontColor,
        )
    }
}
