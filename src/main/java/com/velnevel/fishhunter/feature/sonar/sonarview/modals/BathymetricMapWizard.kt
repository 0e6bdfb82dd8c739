/*
 * Shows a modal wizard that takes the user through four steps before a bathymetric map starts:
 * wait for location data, connect to the sonar's Wi-Fi, wait for the sonar to stream, then a final
 * greeting. The current step is held in remembered state inside the dialog. Each step's Next
 * button is the only thing that moves it forward. The caller supplies the data and the connection
 * and streaming flags, so each step's checkbox and button follow those flags as they recompose.
 * Each step is a ColumnScope extension so its weighted spacers can fill the card's fixed height
 * and push the button to the bottom.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.modals

import android.content.Intent
import android.provider.Settings
import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.data.BathymetricData
import com.velnevel.fishhunter.ui.theme.Spacings
import com.velnevel.fishhunter.ui.theme.textStyles
import com.velnevel.fishhunter.ui.view.SonarButton
import com.velnevel.fishhunter.ui.view.VerticalSpacer

/**
 * White is used for titles, the checkbox check mark and the spinner so they contrast with the
 * dark-gray card.
 */
private val fontColor = Color.White

/**
 * The step starts at GET_LOCATION whenever the dialog enters composition, because plain remember
 * keeps the state only while the dialog stays composed. Nothing here closes the dialog; the caller
 * does that through onDismissClick or onStartClick.
 */
@Composable
fun BathymetricMapWizard(
    data: BathymetricData?,
    isConnectedSonar: Boolean,
    isSonarStreaming: Boolean,
    startSonarStreaming: () -> Unit,
    onDismissClick: () -> Unit,
    onStartClick: () -> Unit,
) {
    // The context is read during composition because the Wi-Fi settings click runs later, outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current
    // This Wizard works as State-Machine to display the next step
    val (viewState, updateState) = remember { mutableStateOf(BathymetricMapViewState.GET_LOCATION) }

    // Back press dismisses through onDismissClick, but taps outside the card are ignored, so a
    // stray touch does not leave the wizard.
    Dialog(
        onDismissRequest = onDismissClick,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false)
    ) {
        // The fixed 250 dp height gives each step's weight(1f) spacer a known amount of space,
        // which keeps the buttons at the same bottom position in every step.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .height(250.dp),
            shape = RoundedCornerShape(10.dp),
            backgroundColor = Color.DarkGray,
            border = BorderStroke(1.dp, Color.LightGray),
            elevation = 5.dp
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(Spacings.one),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Every branch only moves to the next step in order, so the wizard never goes back
                // to an earlier step.
                when (viewState) {
                    BathymetricMapViewState.GET_LOCATION -> {
                        GetLocationState(
                            isChecked = data != null
                        ) {
                            updateState(BathymetricMapViewState.CONNECT_SONAR_WIFI)
                        }
                    }
                    BathymetricMapViewState.CONNECT_SONAR_WIFI -> {
                        // The first lambda opens the system wireless settings so the user can join
                        // the sonar's network. The second starts streaming and advances.
                        ConnectSonarState(isConnectedSonar, {
                            val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
                            context.startActivity(intent)
                        }, {
                            // Streaming is requested before the step changes, so the next step
                            // only waits for isSonarStreaming to turn true.
                            startSonarStreaming()
                            updateState(BathymetricMapViewState.STREAMING_DATA)
                        })
                    }
                    BathymetricMapViewState.STREAMING_DATA -> {
                        // This step shows a spinner until the caller reports isSonarStreaming as
                        // true.
                        SonarStreamingState(isSonarStreaming) {
                            updateState(BathymetricMapViewState.FINAL_GREETING)
                        }
                    }
                    BathymetricMapViewState.FINAL_GREETING -> {
                        // This is the last step; from here only onStartClick or a dismissal ends
                        // the wizard.
                        FinalGreetingState(onStartClick)
                    }
                }
            }
        }
    }
}

/**
 * The checkbox is display-only because its change handler does nothing. Next is enabled only while
 * isChecked is true.
 */
@Composable
private fun ColumnScope.GetLocationState(isChecked: Boolean, onNextClick: () -> Unit) {
    val stateTitle = if (isChecked) {
        R.string.bathymetric_map_valid_location
    } else {
        R.string.bathymetric_map_search_for_location
    }
    StateTitleContent(stateTitle)
    // The weighted spacer takes all height left in the column, pushing the checkbox and button
    // down.
    Spacer(modifier = Modifier.weight(1f))
    Checkbox(
        checked = isChecked,
        onCheckedChange = {},
        modifier = Modifier.size(20.dp),
        colors = CheckboxDefaults.colors(Color.Green, fontColor),
    )
    VerticalSpacer(height = Spacings.two)
    SonarButton(
        text = stringResource(id = R.string.button_next),
        enable = isChecked,
        onClick = onNextClick
    )
}

/**
 * The layout matches the location step, except the checkbox is centered in a full-width box, with
 * an icon button at its top end that runs onSonarIconClick.
 */
@Composable
private fun ColumnScope.ConnectSonarState(
    isChecked: Boolean,
    onSonarIconClick: () -> Unit,
    onNextClick: () -> Unit
) {
    StateTitleContent(R.string.bathymetric_map_connect_sonar)
    Spacer(modifier = Modifier.weight(1f))
    BoxWithConstraints(modifier = Modifier.fillMaxWidth(1f)) {
        Checkbox(
            checked = isChecked,
            onCheckedChange = {},
            modifier = Modifier
                .size(20.dp)
                .align(Alignment.Center),
            colors = CheckboxDefaults.colors(Color.Green, fontColor),
        )
        IconButton(onClick = onSonarIconClick, modifier = Modifier.align(Alignment.TopEnd)) {
        }
    }
    VerticalSpacer(height = Spacings.two)
    SonarButton(
        text = stringResource(id = R.string.button_next),
        enable = isChecked,
        onClick = onNextClick
    )
}

/**
 * While not connected, no button is shown, so the user can only wait or dismiss.
 */
@Composable
private fun ColumnScope.SonarStreamingState(
    isConnected: Boolean,
    onNextClick: () -> Unit
) {
    val stateTitle = if (isConnected) {
        R.string.bathymetric_map_sonar_connected
    } else {
        R.string.bathymetric_map_check_connection
    }
    StateTitleContent(stateTitle)
    if (isConnected) {
        Spacer(modifier = Modifier.weight(1f))
        Checkbox(
            checked = true,
            onCheckedChange = {},
            modifier = Modifier.size(20.dp),
            colors = CheckboxDefaults.colors(Color.Green, fontColor),
        )
        VerticalSpacer(height = Spacings.two)
        SonarButton(
            text = stringResource(id = R.string.button_next),
            onClick = onNextClick
        )
    } else {
        // The weighted box fills the same space the spacer and checkbox would use, which centers
        // the spinner vertically.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(color = fontColor)
        }
    }
}

@Composable
private fun ColumnScope.FinalGreetingState(
    onGoClick: () -> Unit
) {
    StateTitleContent(R.string.bathymetric_map_final_greeting)
    Spacer(modifier = Modifier.weight(1f))
    SonarButton(
        text = stringResource(id = R.string.button_go),
        onClick = onGoClick
    )
}

/**
 * This is the shared title for every step, with spacing above it and centered text.
 */
@Composable
private fun StateTitleContent(@StringRes titleRes: Int) {
    VerticalSpacer(height = Spacings.two)
    Text(
        text = stringResource(id = titleRes),
        color = fontColor,
        textAlign = TextAlign.Center,
        style = textStyles.subtitle2
    )
}
