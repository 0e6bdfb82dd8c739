/*
 * Shows the screen for pairing a sonar device. SearchDeviceRoute gets a Hilt view model and passes
 * only its Bluetooth discovery start and stop functions to the private screen. The screen then
 * picks a title and a body from the connectivity type. PermissionRationaleContent is a separate,
 * centred prompt whose button opens the app's system settings.
 */
package com.velnevel.fishhunter.feature.addsonar.searchdevice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.hilt.navigation.compose.hiltViewModel
import com.velnevel.fishhunter.core.utils.openAppSetting
import com.velnevel.fishhunter.data.SonarConnectivityType
import com.velnevel.fishhunter.ui.theme.Spacings
import com.velnevel.fishhunter.ui.theme.textStyles
import com.velnevel.fishhunter.ui.view.VerticalSpacer

/**
 * Typed as a RowScope composable so it fits the content slot that TextButton takes.
 */
private val openSettingLabel: @Composable RowScope.() -> Unit = {
    Text("Open setting")
}

@Composable
internal fun SearchDeviceRoute(
    connectivityType: SonarConnectivityType,
    model: SearchDeviceViewModel = hiltViewModel(),
){
    // The screen receives two plain callbacks rather than the model, so it depends on nothing but
    // functions.
    SearchDeviceScreen(
        type = connectivityType,
        startDiscovery = model::runBluetoothDiscovery,
        stopDiscovery = model::stopBluetoothDiscovery
    )
}


@Composable
private fun SearchDeviceScreen(
    type: SonarConnectivityType,
    startDiscovery: () -> Unit,
    stopDiscovery: () -> Unit
) {

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(Spacings.two),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The when covers every enum value, so adding a value to SonarConnectivityType stops this
        // from compiling until the new value gets a title.
        val title =
            when (type) {
                SonarConnectivityType.BLUETOOTH -> "Pair FishHunter via Bluetooth"
                SonarConnectivityType.WIFI -> "Pair FishHunter via WIFI"
                SonarConnectivityType.OTHER -> "Error"
            }
        Text(
            text = title,
            style = textStyles.subtitle1
        )
        VerticalSpacer(
            height = Spacings.four
        )
        // Only the Bluetooth branch receives the discovery callbacks, and WifiContent takes none.
        // OTHER draws nothing beneath its "Error" title.
        when (type) {
            SonarConnectivityType.BLUETOOTH -> BluetoothContent(
                startDiscovery, stopDiscovery
            )
            SonarConnectivityType.WIFI -> WifiContent()
            SonarConnectivityType.OTHER -> {}
        }
    }

}

@Composable
internal fun PermissionRationaleContent() {
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(Spacings.four),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {

        Text(
            text = "Allow FishHunter to access your Bluetooth and Location",
            style = textStyles.subtitle1,
            textAlign = TextAlign.Center
        )
        VerticalSpacer(height = Spacings.two)
        Text(
            text = "FishHunter requires Bluetooth and Location permissions to discover and connect your FishHunter device",
            style = textStyles.body1,
            textAlign = TextAlign.Center
        )
        VerticalSpacer(height = Spacings.two)
        // The prompt requests no permission itself. It opens settings through the Context from
        // LocalContext, and the user grants access there.
        TextButton(onClick = { context.openAppSetting() }) { Text("Continue") }
    }
}
