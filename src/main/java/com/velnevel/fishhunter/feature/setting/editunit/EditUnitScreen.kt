/*
 * Shows a settings screen where the user picks a measurement unit system. EditUnitRoute collects
 * the view model's unit flow, reading it only while the lifecycle is active. It passes the current
 * value and the model's updateUnits function to EditUnitScreen, which holds no state of its own.
 * That screen draws one checkable row per Units constant and marks the one equal to the current
 * value.
 */
package com.velnevel.fishhunter.feature.setting.editunit

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.velnevel.fishhunter.data.Units
import com.velnevel.fishhunter.ui.view.SonarCheckListItem

@Composable
fun EditUnitRoute(
    onBackPressed: () -> Unit,
    model: EditUnitViewModel = hiltViewModel(),
) {
    // The by delegate reads the latest emitted Units, so each new emission recomposes this route
    // with the new value.
    val unitsState by model.unitsStateFlow.collectAsStateWithLifecycle()
    EditUnitScreen(
        onBackPressed = onBackPressed,
        unitsState = unitsState,
        updateState = model::updateUnits
    )
}

@Composable
fun EditUnitScreen(
    onBackPressed: () -> Unit,
    unitsState: Units,
    updateState: (Units) -> Unit,
) {
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text("Units") },
                navigationIcon = {
                    IconButton(onBackPressed) {
                        // The description is what accessibility services announce for the
                        // icon-only back button.
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                },
                backgroundColor = MaterialTheme.colors.primary,
                contentColor = Color.White,
                elevation = 10.dp,
            )
        }
    ) {
        Column(
            Modifier
                .fillMaxWidth()
        ) {
            // Rows follow declaration order of Units; remember keyed on updateState and units
            // keeps one click lambda per row across recompositions. With unitsState = IMPERIAL,
            // only the Imperial row is checked.
            Units.values().forEach { units ->
                SonarCheckListItem(
                    text =  when (units) {
                        // The when is an expression, so adding a Units constant breaks compilation
                        // until it gets a label here.
                        Units.METRIC -> "Metric"
                        Units.IMPERIAL -> "Imperial"
                    },
                    isChecked = units == unitsState,
                    onClick = remember(updateState, units) { { updateState(units) } },
                )
                // A divider follows every row, the last one included.
                Divider(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                )
            }
        }
    }

}
