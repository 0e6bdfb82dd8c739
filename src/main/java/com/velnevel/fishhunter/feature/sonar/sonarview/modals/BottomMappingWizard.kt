/*
 * Runs a modal wizard that collects either a reeling distance or a trolling speed, optionally
 * triggers a location fetch, then times a fixed countdown and reports a travelled distance in
 * meters. BottomMappingWizard holds the current step and the values shared across steps. It
 * switches among four step composables, and each one moves it forward through an onNextClick
 * callback. The entered text flows from EnterDistanceState into the wizard's inputValue and then
 * into CounterState, whose Done button or countdown end passes it with the elapsed seconds to
 * getDistanceInMeters. The counter step has to come after the distance step, because it parses
 * inputValue with toFloat, and only the distance step's enabled Next button guarantees that the
 * text is a number.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.modals

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.core.utils.Speed
import com.velnevel.fishhunter.core.utils.toDisplayText
import com.velnevel.fishhunter.core.utils.toKph
import com.velnevel.fishhunter.core.utils.toMeters
import com.velnevel.fishhunter.data.Units
import com.velnevel.fishhunter.feature.sonar.sonarview.compose.CheckboxWithLabel
import com.velnevel.fishhunter.feature.sonar.sonarview.compose.RadioButtonWithLabel
import com.velnevel.fishhunter.ui.theme.Spacings
import com.velnevel.fishhunter.ui.theme.textStyles
import com.velnevel.fishhunter.ui.view.ButtonType
import com.velnevel.fishhunter.ui.view.HorizontalSpacer
import com.velnevel.fishhunter.ui.view.SonarButton
import com.velnevel.fishhunter.ui.view.VerticalSpacer
import kotlinx.coroutines.delay

/**
 * Steps run in the order INSTRUCTION, ENTER_DISTANCE, ADD_GPS (for trolling only), then
 * MAPPING_COUNTER, and no step leads back to an earlier one. Back press dismisses the dialog
 * through onCancelClick, while taps outside the dialog do nothing.
 */
@Composable
fun BottomMappingWizard(
    units: Units,
    depth: Float?,
    fetchLocation: () -> Unit,
    onStartClick: () -> Unit,
    onRestartClick: () -> Unit,
    onDoneClick: (distance: Float) -> Unit,
    onCancelClick: () -> Unit
) {
    // Held in this composable's remember, so the wizard starts again at INSTRUCTION whenever it
    // leaves and re-enters composition.
    val (state, updateState) = remember { mutableStateOf(BottomMapViewState.INSTRUCTION) }
    // Passed to EnterDistanceState as the MutableState itself, so its radio buttons write here,
    // and the branch after ENTER_DISTANCE reads the latest choice. Defaults to REELING.
    val mappingType = remember { mutableStateOf(MappingType.REELING) }
    // Defaults to checked and is read only when Next is pressed in the ADD_GPS step.
    val shouldAddGps = remember { mutableStateOf(true) }
    // Stays empty until the distance step's Next stores the validated text, which the counter step
    // later parses.
    val inputValue = remember { mutableStateOf("") }

    // Show the popup
    Dialog(
        onDismissRequest = onCancelClick,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false
        ),
    ) {
        // Draw a rectangle shape with rounded corners inside the dialog
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .height(250.dp),
            shape = RoundedCornerShape(10.dp),
            backgroundColor = Color.DarkGray,
            border = BorderStroke(1.dp, Color.LightGray),
            elevation = 5.dp,
        ) {
            // Every step draws into this column inside a card fixed at 250dp high, so steps use
            // weighted spacers or boxes to push their buttons to the bottom.
            Column(modifier = Modifier.padding(Spacings.two)) {
                when (state) {
                    BottomMapViewState.INSTRUCTION -> InstructionState(
                        onNextClick = {
                            updateState(BottomMapViewState.ENTER_DISTANCE)
                        }
                    )

                    // Trolling goes through ADD_GPS first, while reeling skips straight to the
                    // counter, so this wizard never calls fetchLocation for reeling.
                    BottomMapViewState.ENTER_DISTANCE -> EnterDistanceState(
                        state = mappingType,
                        units = units,
                        onNextClick = {
                            inputValue.value = it
                            updateState(
                                if (mappingType.value == MappingType.TROLLING) BottomMapViewState.ADD_GPS
                                else BottomMapViewState.MAPPING_COUNTER
                            )
                        }
                    )

                    BottomMapViewState.ADD_GPS -> AddGpsState(
                        shouldAddGps = shouldAddGps,
                        onNextClick = {
                            if (shouldAddGps.value) {
                                // Called only when the box is checked, at the moment Next is
                                // pressed and before the counter step shows.
                                fetchLocation()
                            }
                            updateState(BottomMapViewState.MAPPING_COUNTER)
                        }
                    )

                    // type and inputValue are passed as plain values, so the counter step reads
                    // them but cannot change them.
                    BottomMapViewState.MAPPING_COUNTER -> CounterState(
                        type = mappingType.value,
                        inputValue = inputValue.value,
                        depth = depth,
                        units = units,
                        onStartClick = onStartClick,
                        onRestartClick = onRestartClick,
                        onDoneClick = onDoneClick,
                        onCancelClick = onCancelClick
                    )
                }
            }
        }
    }

}


/**
 * First step: a title and an explanation, with Next placed at the bottom of the card.
 */
@Composable
internal fun ColumnScope.InstructionState(onNextClick: () -> Unit) {
    Text(
        text = stringResource(R.string.bottom_mapping_instruction_state_title),
        style = textStyles.subtitle2,
        color = fontColor
    )
    VerticalSpacer(Spacings.two)

    Text(
        text = stringResource(R.string.bottom_mapping_instruction_state_content),
        style = textStyles.body1,
        color = fontColor
    )
    // Weight 1f takes all the height left in the column, so Next sits at the bottom however long
    // the text is.
    Spacer(Modifier.weight(1f))
    SonarButton(
        text = stringResource(R.string.button_next),
        onClick = onNextClick
    )
}


/**
 * Collects the number for the selected mapping type: a reeled distance labelled in meters or feet,
 * or a trolling speed labelled in km/h or mph, with the unit label picked from units and appended
 * to the placeholder. The radio buttons write straight into the caller's state, so switching the
 * type recomputes the title and placeholder on the next recomposition and keeps the typed text.
 */
@Composable
internal fun ColumnScope.EnterDistanceState(
    state: MutableState<MappingType>,
    units: Units,
    onNextClick: (depth: String) -> Unit
) {

    // The typed text lives only here and reaches the wizard only through onNextClick.
    val (text, updateText) = remember { mutableStateOf("") }
    val placeholderText = when (state.value) {
        MappingType.REELING -> {
            val units = when (units) {
                Units.METRIC -> stringResource(R.string.bottom_mapping_meters)
                Units.IMPERIAL -> stringResource(R.string.bottom_mapping_feet)
            }
            stringResource(R.string.bottom_mapping_enter_distance_state_reeling_placeholder) + " $units"
        }

        MappingType.TROLLING -> {
            val units = when (units) {
                Units.METRIC -> stringResource(R.string.bottom_mapping_km_per_hour)
                Units.IMPERIAL -> stringResource(R.string.bottom_mapping_miles_per_hour)
            }
            stringResource(R.string.bottom_mapping_enter_distance_state_trolling_placeholder) + " $units"
        }
    }
    val title = when (state.value) {
        MappingType.REELING -> stringResource(R.string.bottom_mapping_enter_distance_state_reeling_title)
        MappingType.TROLLING -> stringResource(R.string.bottom_mapping_enter_distance_state_trolling_title)
    }
    Text(text = title, style = textStyles.subtitle2, color = fontColor)

    VerticalSpacer(Spacings.half)

    // Each edit is trimmed and filtered before it is stored, so the field holds only digits and at
    // most one dot, and any other character is dropped.
    OutlinedTextField(
        value = text,
        onValueChange = {
            updateText(getValidatedNumber(it.trim()))
        },
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(8.dp)),
        placeholder = {
            Text(text = placeholderText, style = textStyles.body1, color = Color.LightGray)
        },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Decimal
        ),
        singleLine = true,
        shape = RoundedCornerShape(8.dp)

    )
    VerticalSpacer(Spacings.one)

    // Add a Radio button with the label Reeling and Trolling beneath the enter distance to measure input
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {

        RadioButtonWithLabel(
            label = stringResource(R.string.bottom_mapping_reeling),
            labelOnLeft = false,
            selected = state.value == MappingType.REELING,
            onClick = {
                state.value = MappingType.REELING
            }
        )

        RadioButtonWithLabel(
            label = stringResource(R.string.bottom_mapping_trolling),
            labelOnLeft = false,
            selected = state.value == MappingType.TROLLING,
            onClick = {
                state.value = MappingType.TROLLING
            }
        )
    }


    Spacer(Modifier.weight(1f))
    // Next stays disabled until the text parses as a Float, so an empty field or a lone "." cannot
    // advance. This is what lets getDistanceInMeters call toFloat without a null check. Example:
    // "12." parses to 12.0 and enables the button.
    SonarButton(
        text = stringResource(R.string.button_next),
        enable = text.toFloatOrNull() != null,
        onClick = {
            onNextClick(text)
        }
    )
}


/**
 * Trolling-only step that lets the user turn off the location fetch. The checkbox edits the
 * wizard's shouldAddGps directly, and the wizard reads it when Next is pressed.
 */
@Composable
internal fun ColumnScope.AddGpsState(
    shouldAddGps: MutableState<Boolean>,
    onNextClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = stringResource(R.string.bottom_mapping_trolling_add_gps_state_title),
            style = textStyles.subtitle1,
            color = fontColor,
            textAlign = TextAlign.Center
        )
    }
    CheckboxWithLabel(
        label = stringResource(R.string.bottom_mapping_trolling_add_gps_state_checkbox_label),
        isChecked = shouldAddGps.value,
        updateCheckState = {
            shouldAddGps.value = it
        },
        modifier = Modifier.align(Alignment.End)
    )
    VerticalSpacer(Spacings.one)
    SonarButton(
        text = stringResource(R.string.button_next),
        onClick = onNextClick
    )
}


/**
 * Runs a TIME_COUNTDOWN-second countdown and reports a distance in meters, either when Done is
 * pressed or on its own when the count reaches zero. The two remembered button states swap
 * together: Start becomes Restart and Cancel becomes Done, and Restart swaps both back.
 */
@Composable
internal fun ColumnScope.CounterState(
    type: MappingType,
    inputValue: String,
    depth: Float?,
    units: Units,
    onStartClick: () -> Unit,
    onRestartClick: () -> Unit,
    onDoneClick: (distance: Float) -> Unit,
    onCancelClick: () -> Unit
) {
    // timeLeft counts down from TIME_COUNTDOWN, and isTimerRunning gates the ticking effect below.
    // Only Restart resets them.
    val timeLeft = remember { mutableStateOf(TIME_COUNTDOWN) }
    val isTimerRunning = remember { mutableStateOf(false) }

    // Report the full-time distance once the timer has reached 0
    if (timeLeft.value == 0) {
        // Once the countdown hits zero, the distance is reported for the full TIME_COUNTDOWN
        // seconds rather than the elapsed time. The report runs in an effect, so it fires once
        // each time the countdown reaches 0.
        LaunchedEffect(Unit) {
            val distance = getDistanceInMeters(type, inputValue, TIME_COUNTDOWN, units)
            onDoneClick(distance)
        }
    }

    // Keyed on both values, so each decrement relaunches the effect and schedules the next tick,
    // which makes a one-second loop without an explicit loop. Setting isTimerRunning to false or
    // resetting timeLeft changes a key, which cancels the pending delay before it can decrement.
    // At 0 the condition fails and the ticking stops.
    LaunchedEffect(timeLeft.value, isTimerRunning.value) {
        if (timeLeft.value > 0 && isTimerRunning.value) {
            delay(1000L)
            timeLeft.value -= 1
        }
    }
    // Both button states are destructured, so the vals are values read during this composition.
    // The click lambdas below capture them, and each update triggers a recomposition that gives
    // the lambdas fresh values.
    val (primaryButtonState, updatePrimaryButtonState) = remember {
        mutableStateOf(
            PrimaryButtonState.START
        )
    }
    val (secondaryButtonState, updateSecondaryButtonState) = remember {
        mutableStateOf(
            SecondaryButtonState.CANCEL
        )
    }

    val title = when (type) {
        MappingType.REELING -> stringResource(R.string.bottom_mapping_trolling_counter_state_reeling_title)
        MappingType.TROLLING -> stringResource(R.string.bottom_mapping_trolling_counter_state_trolling_title)
    }

    Text(
        text = title,
        style = textStyles.subtitle1,
        color = fontColor,
        textAlign = TextAlign.Center
    )

    Row(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            contentAlignment = Alignment.Center
        ) {
            // Fraction of time remaining, so the ring starts full and empties as time passes: 45
            // seconds left gives 45 / 60 = 0.75.
            val progress = timeLeft.value / TIME_COUNTDOWN.toFloat()
            CircularProgressIndicator(
                progress = progress,
                modifier = Modifier.size(80.dp),
                color = Color.Red,
                strokeWidth = 10.dp
            )
            Text(
                text = timeLeft.value.toString(),
                style = textStyles.subtitle1,
                color = fontColor,
                textAlign = TextAlign.Center
            )
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(R.string.text_depth) + ":",
                style = textStyles.subtitle2,
                color = fontColor,
                textAlign = TextAlign.Center
            )
            VerticalSpacer(Spacings.one)
            // A null depth shows the not-available text. Otherwise the value is formatted for the
            // units and placed into the metric or imperial depth string.
            val depthText = depth?.let {
                when (units) {
                    Units.METRIC -> stringResource(
                        R.string.depth_meter,
                        it.toDisplayText(units)
                    )

                    Units.IMPERIAL -> stringResource(
                        R.string.depth_feet,
                        it.toDisplayText(units)
                    )
                }
            } ?: stringResource(R.string.text_na)
            Text(
                text = depthText,
                style = textStyles.subtitle2,
                color = fontColor,
                textAlign = TextAlign.Center
            )
        }
    }

    VerticalSpacer(Spacings.one)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {

        val primaryText = when (primaryButtonState) {
            PrimaryButtonState.START -> stringResource(R.string.button_start)
            PrimaryButtonState.RESTART -> stringResource(R.string.button_restart)
        }
        SonarButton(
            modifier = Modifier.weight(1f),
            text = primaryText,
            onClick = {
                when (primaryButtonState) {
                    // Start only sets the timer flag, and the ticking effect above reacts to that
                    // key change and begins counting down.
                    PrimaryButtonState.START -> {
                        isTimerRunning.value = true
                        updatePrimaryButtonState(PrimaryButtonState.RESTART)
                        updateSecondaryButtonState(SecondaryButtonState.DONE)
                        onStartClick()
                    }

                    // Restart stops the timer and restores TIME_COUNTDOWN, and both are effect
                    // keys, so any pending tick is cancelled and the ring refills.
                    PrimaryButtonState.RESTART -> {
                        isTimerRunning.value = false
                        timeLeft.value = TIME_COUNTDOWN
                        updatePrimaryButtonState(PrimaryButtonState.START)
                        updateSecondaryButtonState(SecondaryButtonState.CANCEL)
                        onRestartClick()
                    }
                }
            },
            buttonType = ButtonType.PRIMARY
        )
        HorizontalSpacer(Spacings.one)
        val secondaryText = when (secondaryButtonState) {
            SecondaryButtonState.CANCEL -> stringResource(R.string.button_cancel)
            SecondaryButtonState.DONE -> stringResource(R.string.button_done)
        }
        SonarButton(
            modifier = Modifier.weight(1f),
            text = secondaryText,
            onClick = {
                when (secondaryButtonState) {
                    SecondaryButtonState.CANCEL -> {
                        onCancelClick()
                    }

                    SecondaryButtonState.DONE -> {
                        // Uses the elapsed seconds rather than the full count: pressing Done with
                        // 20 seconds left passes 60 - 20 = 40. Reeling ignores this time entirely.
                        val distance =
                            getDistanceInMeters(
                                type,
                                inputValue,
                                TIME_COUNTDOWN - timeLeft.value,
                                units
                            )
                        onDoneClick(distance)
                    }
                }
            },
            buttonType = ButtonType.SECONDARY
        )
    }
}

/**
 * Keeps digits, and keeps a dot only at the index of the first dot in the text, so any later dots
 * are removed. Example: in "1.2.3" the first dot is at index 1, so the dot at index 3 is dropped
 * and the result is "1.23".
 */
private fun getValidatedNumber(text: String) = text.filterIndexed { index, c ->
    c in listOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9') ||
            c == '.' && text.indexOf('.') == index
}

/**
 * Converts the entered value to meters. For reeling, the value is the distance itself and
 * timeTraveled goes unused. For trolling, the value is a speed that Speed turns into a distance
 * over timeTraveled seconds.
 */
private fun getDistanceInMeters(
    mappingType: MappingType,
    inputValue: String,
    timeTraveled: Int,
    units: Units
) = when (mappingType) {
    // Metric input is returned as entered, and imperial input, labelled in feet, goes through
    // Float.toMeters.
    MappingType.REELING -> when (units) {
        Units.METRIC -> inputValue.toFloat()
        Units.IMPERIAL -> inputValue.toFloat().toMeters()
    }

    // Metric input is labelled km/h and goes to Speed as entered. Imperial input is labelled mph
    // and goes through toKph first, so Speed receives the same unit either way. Example: for
    // metric, entering 6 with 40 seconds elapsed calls Speed(6.0).toMeters(40).
    MappingType.TROLLING -> when (units) {
        Units.METRIC -> Speed(inputValue.toFloat()).toMeters(timeTraveled)
        Units.IMPERIAL -> Speed(inputValue.toFloat().toKph()).toMeters(timeTraveled)
    }
}

/**
 * Countdown length in seconds: each tick of the effect in CounterState waits 1000 ms and then
 * subtracts one.
 */
private const val TIME_COUNTDOWN = 60

/**
 * Text colour shared by every step, drawn on the dark grey card.
 */
private val fontColor = Color.White
