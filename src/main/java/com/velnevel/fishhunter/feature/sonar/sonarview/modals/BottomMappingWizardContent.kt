/*
 * Draws the current step of the bottom mapping wizard inside a full-size padded column. Each
 * step's next action passes the following step to the caller's update callback, so the wizard
 * moves on only when the caller recomposes with the new step. Mapping type, entered distance and
 * the GPS choice live in caller-owned mutable state that persists across steps.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.modals

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.velnevel.fishhunter.data.Units
import com.velnevel.fishhunter.ui.theme.Spacings

internal class BottomMappingWizardContent(
    private val state: BottomMapViewState,
    private val updateState: (BottomMapViewState) -> Unit,
    private val mappingType: MutableState<MappingType>,
    private val units: Units,
    private val inputValue: MutableState<String>,
    private val shouldAddGps: MutableState<Boolean>,
    private val fetchLocation: () -> Unit,
    private val depth: Float?,
    private val onStartClick: () -> Unit,
    private val onRestartClick: () -> Unit,
    private val onDoneClick: (Float) -> Unit,
    private val onCancelClick: () -> Unit
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(Spacings.one),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            when (state) {
                BottomMapViewState.INSTRUCTION -> InstructionState(
                    onNextClick = { updateState(BottomMapViewState.ENTER_DISTANCE) }
                )
                // The entered distance text is stored in shared state before advancing, so the
                // counter step can read it later.
                BottomMapViewState.ENTER_DISTANCE -> EnterDistanceState(
                    units = units,
                    state = mappingType,
                    onNextClick = {
                        inputValue.value = it
                        updateState(BottomMapViewState.ADD_GPS)
                    }
                )
                BottomMapViewState.ADD_GPS -> AddGpsState(
                    shouldAddGps = shouldAddGps,
                    onNextClick = {
                        updateState(BottomMapViewState.MAPPING_COUNTER)

                        if (shouldAddGps.value) {
                            // The GPS flag is read when the button is clicked, so a location is
                            // requested only if the user left it on; the step advances either way.
                            fetchLocation()
                        }
                    }
                )

                // Mapping type and input value are read during composition, so this step redraws
                // when either state changes; depth is passed through unchanged and may be null.
                BottomMapViewState.MAPPING_COUNTER -> CounterState(
                    type = mappingType.value,
                    inputValue = inputValue.value,
                    units = units,
                    depth = depth,
                    onStartClick = onStartClick,
                    onRestartClick = onRestartClick,
                    onDoneClick = onDoneClick,
                    onCancelClick = onCancelClick
                )
            }
        }
    }
}
