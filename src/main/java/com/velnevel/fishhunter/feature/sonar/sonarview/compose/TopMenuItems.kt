/*
 * Composable controls for the top menu of a sonar view: a close button, a left/right scale
 * selector, checkboxes for track sound and sonar views, a continue/stop toggle, and a battery and
 * temperature readout. Most of them take a MutableState from the caller and write to it directly
 * on user input, so the caller owns the value and recomposes from it. SonarViewItem and
 * ContinueButtonItem also flip their state first and then pass the new value to a callback.
 * BatteryTemperatureItem clamps the level before handing it to the private BatteryCanvas. Labels
 * and unselected controls use the shared white colour, and checked or selected controls turn
 * green.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.compose

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.RadioButton
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.data.ScaleDirection
import com.velnevel.fishhunter.data.Units
import com.velnevel.fishhunter.ui.theme.Spacings
import com.velnevel.fishhunter.ui.theme.textStyles
import com.velnevel.fishhunter.ui.view.HorizontalSpacer
import com.velnevel.fishhunter.ui.view.VerticalSpacer

import kotlin.math.max
import kotlin.math.min

/**
 * Shared white colour for every label, unselected control and battery drawing in this file;
 * CloseButtonItem sets white directly instead.
 */
private val fontColor = Color.White

/**
 * The touch target is the 30dp icon after its padding, and the rounded border is drawn on that
 * same 30dp box. The content description is null, so accessibility services get no label for the
 * button.
 */
@Composable
fun CloseButtonItem(
    modifier: Modifier = Modifier,
    onButtonPress: () -> Unit
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
        content = {
            Icon(
                modifier = Modifier
                    .padding(Spacings.one)
                    .size(30.dp)
                    .clickable { onButtonPress() }
                    .border(
                        width = 2.dp,
                        color = Color.White,
                        shape = RoundedCornerShape(10.dp)
                    ),
                imageVector = Icons.Filled.Close,
                contentDescription = null,
                tint = Color.White,
            )
        }
    )
}

/**
 * Each radio button's selected flag is worked out by comparing the caller's state with LEFT or
 * RIGHT. A click writes that constant straight into the state, so the caller needs no callback and
 * only sees the change through recomposition. Clicking the option that is already selected writes
 * the same value again.
 */
@Composable
fun ScaleDirectionItem(
    modifier: Modifier = Modifier,
    scaleDirectionState: MutableState<ScaleDirection>
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = {
            Text(text = "Scale", color = fontColor)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
                content = {
                    RadioButtonWithLabel(
                        label = "L",
                        labelOnLeft = true,
                        selected = scaleDirectionState.value == ScaleDirection.LEFT,
                        onClick = { scaleDirectionState.value = ScaleDirection.LEFT }
                    )
                    HorizontalSpacer(Spacings.one)
                    RadioButtonWithLabel(
                        label = "R",
                        labelOnLeft = false,
                        selected = scaleDirectionState.value == ScaleDirection.RIGHT,
                        onClick = { scaleDirectionState.value = ScaleDirection.RIGHT }
                    )
                }
            )
        }
    )
}

/**
 * The whole row is selectable with the same onClick as the RadioButton, so a tap on the label or
 * on the circle triggers it. The label's colour is the shared white, and the selected circle is
 * green.
 */
@Composable
fun RadioButtonWithLabel(
    modifier: Modifier = Modifier,
    label: String,
    labelOnLeft: Boolean,
    selected: Boolean,
    onClick: () -> Unit
) {
    // selectable comes before padding, so the vertical padding lies inside the clickable area and
    // enlarges the tap target.
    Row(
        modifier = modifier
            .selectable(
                selected = selected,
                onClick = onClick
            )
            .padding(vertical = Spacings.one),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        content = {
            if (labelOnLeft) {
                // The two label checks are complementary, so the label is drawn exactly once:
                // before the button when labelOnLeft is true and after it otherwise.
                Text(text = label, color = fontColor)
            }
            RadioButton(
                selected = selected,
                onClick = onClick,
                modifier = Modifier.size(30.dp),
                colors = RadioButtonDefaults.colors(
                    selectedColor = Color.Green,
                    unselectedColor = fontColor
                )
            )
            if (labelOnLeft.not()) {
                // This is the right-hand placement, used when labelOnLeft is false, as for "R" in
                // ScaleDirectionItem.
                Text(text = label, color = fontColor)
            }
        }
    )
}

/**
 * The lambda ignores the value that Checkbox passes in and negates the stored state instead, so
 * each tap flips it. No callback is made; the caller reacts by reading isChecked.
 */
@Composable
fun TrackSoundItem(
    modifier: Modifier = Modifier,
    label: String,
    isChecked: MutableState<Boolean>
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = {
            Text(text = label, color = fontColor)
            VerticalSpacer(Spacings.half)
            Checkbox(
                checked = isChecked.value,
                onCheckedChange = { isChecked.value = !isChecked.value },
                colors = CheckboxDefaults.colors(
                    checkedColor = Color.Green,
                    uncheckedColor = fontColor
                )
            )
        }
    )
}

/**
 * The checkbox handler flips viewCheckedState first and then calls onViewChange with the value
 * after the flip. For example, if the state was false, it becomes true and onViewChange(true) is
 * called.
 */
@Composable
fun SonarViewItem(
    modifier: Modifier = Modifier,
    title: String,
    viewCheckedState: MutableState<Boolean>,
    onViewChange: (Boolean) -> Unit,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = {
            Text(text = title, color = fontColor)
            VerticalSpacer(Spacings.half)
            Checkbox(
                checked = viewCheckedState.value,
                onCheckedChange = {
                    viewCheckedState.value = !viewCheckedState.value
                    onViewChange(viewCheckedState.value)
                },
                colors = CheckboxDefaults.colors(
                    checkedColor = Color.Green,
                    uncheckedColor = fontColor
                )
            )
        }
    )
}

/**
 * The label and icon both follow isContinueState. When it is false they show the continue string
 * and icon; a press sets it to true, calls onContinueStateChange(true) and switches both to stop.
 * A second press reverses this and reports false.
 */
@Composable
fun ContinueButtonItem(
    modifier: Modifier = Modifier,
    isContinueState: MutableState<Boolean>,
    onContinueStateChange: (Boolean) -> Unit
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = {
            Text(
                text = stringResource(
                    if (isContinueState.value) R.string.menu_item_stop else R.string.menu_item_continue
                ),
                color = fontColor
            )
            VerticalSpacer(Spacings.half)
            IconButton(
                onClick = {
                    isContinueState.value = !isContinueState.value
                    onContinueStateChange(isContinueState.value)
                },
                modifier = Modifier.size(40.dp),
                content = {
                    Image(
                        painter = if (isContinueState.value) {
                            // The stop icon goes with the stop label while the state is true.
                            painterResource(R.drawable.bathymetric_map_stop_icon)
                        } else {
                            // The continue icon goes with the continue label while the state is
                            // false.
                            painterResource(R.drawable.bathymetric_map_continue_icon)
                        },
                        contentDescription = null
                    )
                }
            )
        }
    )
}

/**
 * Two halves of equal weight share the row: the battery gauge with its percentage, and the
 * temperature. A null temperature leaves the second Box empty, but it still takes up its half of
 * the width.
 */
@Composable
fun BatteryTemperatureItem(
    modifier: Modifier = Modifier,
    units: Units,
    batteryPercentage: Int,
    temperature: Float?
) {
    // Clamps to 0..100, so 130 shows as 100% and -5 as 0%. This keeps the fill bar in
    // BatteryCanvas within its full-scale height.
    val percentage = max(0, min(batteryPercentage, 100))

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
        content = {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
                content = {
                    BatteryCanvas(batteryLevel = percentage)
                    Text(
                        text = "$percentage%",
                        color = fontColor,
                        textAlign = TextAlign.Center
                    )
                }
            )
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.Center,
                content = {
                    if (temperature != null) {
                        // The temperature is read as Celsius, and toInt truncates toward zero, so
                        // 21.8 is shown as 21.
                        Text(
                            text = when (units) {
                                // Under IMPERIAL, 20.5 becomes 20.5 * 9 / 5 + 32 = 68.9, which
                                // truncates to 68.
                                Units.METRIC ->
                                    stringResource(
                                        com.velnevel.fishhunter.R.string.temperature_celsius,
                                        temperature.toInt()
                                    )

                                // Celsius to Fahrenheit
                                Units.IMPERIAL ->
                                    stringResource(
                                        com.velnevel.fishhunter.R.string.temperature_fahrenheit,
                                        (temperature * 9 / 5 + 32).toInt()
                                    )
                            },
                            color = fontColor,
                            textAlign = TextAlign.Center,
                            style = textStyles.subtitle1
                        )
                    }
                }
            )
        }
    )
}

/**
 * Draws, in pixels, a 20x10 terminal centred at the top, an outlined body from y = 10 down to the
 * bottom with a 3px stroke, and a level bar 27px wide starting at x = 5. The bar is red when the
 * level is below 20 and white otherwise, so 19 is red and 20 is white.
 */
@Composable
private fun BatteryCanvas(batteryLevel: Int) {
    // Height in pixels of the level bar at 100%.
    val factor = 69f
    // The bar height scales linearly with the level: 50 gives 0.5 * 69 = 34.5, and 0 gives an
    // empty bar.
    val rectHeight = batteryLevel / 100f * factor
    // The top edge moves down as the level drops, so the bar's bottom stays at 15 + 69 = 84 for
    // every level and the bar fills upward. At 50, the top is 15 + 34.5 = 49.5.
    val y = (15 + (factor - rectHeight))
    // The canvas is sized in dp, while the drawing offsets and the level constants above are fixed
    // pixel values, so the bar's position relative to the outline depends on screen density.
    Canvas(
        modifier = Modifier
            .height(50.dp)
            .width(30.dp)
            .padding(Spacings.one), onDraw = {
            drawRect(
                color = fontColor,
                topLeft = Offset((size.width - 20) / 2, 0f),
                size = Size(20f, 10f)
            )
            val strokeWidth = 3f
            drawRect(
                color = fontColor,
                topLeft = Offset(0f, 10f),
                size = Size(size.width, size.height - 10),
                style = Stroke(
                    width = strokeWidth,
                    cap = StrokeCap.Round
                )
            )
            drawRect(
                color = if (batteryLevel < 20) Color.Red else fontColor,
                topLeft = Offset(strokeWidth + 2, y),
                size = Size(27f, rectHeight)
            )
        })
}
