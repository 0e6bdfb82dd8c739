/*
 * Shows a live list of nearby FishHunter sonars found by Bluetooth discovery and lets the user
 * bond with one by tapping it. Two broadcast receivers feed Compose state: adapter on/off and
 * discovery-finished events set the discovering flag, and each found device that passes the
 * FishHunter check is added to the device set. A LaunchedEffect keyed on the discovering flag
 * calls startDiscovery whenever it turns true, so adapter-on events and a successful Bluetooth
 * check both start a scan. Discovery is stopped when a scan finishes, when an item is tapped, and
 * when the content leaves composition.
 */
package com.velnevel.fishhunter.feature.addsonar.searchdevice

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.core.compose.BluetoothAction
import com.velnevel.fishhunter.core.compose.SystemBroadcastReceiver
import com.velnevel.fishhunter.core.compose.ValidateBluetooth
import com.velnevel.fishhunter.core.service.isFishHunter
import com.velnevel.fishhunter.data.Sonar
import com.velnevel.fishhunter.ui.theme.Spacings
import com.velnevel.fishhunter.ui.theme.textStyles
import com.velnevel.fishhunter.ui.view.DashCircularProgressIndicator
import com.velnevel.fishhunter.ui.view.SonarListItem
import com.velnevel.fishhunter.ui.view.VerticalSpacer
import timber.log.Timber

/**
 * Discovery itself is done by the caller's lambdas; this composable only decides when to call
 * them, from adapter broadcasts, the Bluetooth check result and taps.
 */
@Composable
fun BluetoothContent(startDiscovery: () -> Unit,
                     stopDiscovery: () -> Unit) {

    // Drives the spinner and, through the LaunchedEffect below, when startDiscovery is called.
    val isDiscovering = remember { mutableStateOf(false) }
    val showPermissionRationale = remember { mutableStateOf(false) }
    // Starts true so ValidateBluetooth runs on first composition; it is set true again when the
    // adapter turns off.
    val checkBluetoothEnable = remember { mutableStateOf(true) }
    // Reassigned as a whole new set on each find so Compose sees the change and recomposes.
    var availableSonarDevices by remember { mutableStateOf<Set<Sonar.BluetoothSonar>>(emptySet()) }

    SystemBroadcastReceiver(systemAction = BluetoothAdapter.ACTION_STATE_CHANGED, listOf(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) { intent ->
        when (intent.action) {
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                // A missing extra falls back to ERROR, which matches neither branch, so the state
                // is left unchanged.
                when(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    BluetoothAdapter.STATE_OFF -> {
                        isDiscovering.value = false
                        checkBluetoothEnable.value = true
                        // Clears the list because devices found before the adapter went off are
                        // not kept.
                        availableSonarDevices = emptySet()
                    }
                    BluetoothAdapter.STATE_ON -> {
                        isDiscovering.value = true
                    }
                }
            }
            // Also hides the spinner; no new scan starts until isDiscovering goes from false to
            // true again.
            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                stopDiscovery.invoke()
                isDiscovering.value = false
            }
        }
    }

    SystemBroadcastReceiver(systemAction = BluetoothDevice.ACTION_FOUND) { intent ->

        when(intent.action) {
            BluetoothDevice.ACTION_FOUND -> {
                val device: BluetoothDevice? =
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    } else {
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                    }

                // Skips both a missing device and a device with no name, since the name is logged
                // and becomes the sonar's display name.
                if(device?.name == null) {
                    return@SystemBroadcastReceiver
                }

                Timber.d("FH: ${device.name}")

                // Only FishHunter sonars are listed.
                if(device.isFishHunter()) {

                    val sonarId = device.address.substring(12, 14)
                    val displaySonarId = device.address[15]

                    // Set plus keeps insertion order, so the list shows sonars in the order they
                    // were found.
                    availableSonarDevices = availableSonarDevices + setOfNotNull(
                        Sonar.BluetoothSonar(
                            device.name,
                            bluetoothDevice = device))
                }
            }
            // An intent with no action reaches the handler but cannot be matched, so it is only
            // logged.
            null -> {
                Timber.e(IllegalStateException("Failed to discover Bluetooth devices"))
            }
        }
    }

    if(checkBluetoothEnable.value) {
        ValidateBluetooth {
            when(it) {
                BluetoothAction.BluetoothDisabled -> { isDiscovering.value = false }
                BluetoothAction.BluetoothEnabled -> { isDiscovering.value = true }
            }

            // Clearing the flag removes ValidateBluetooth from composition after one result, until
            // STATE_OFF sets the flag again.
            checkBluetoothEnable.value = false
        }
    }

    LaunchedEffect(isDiscovering.value) {
        if(isDiscovering.value) {
            // This runs once each time isDiscovering becomes true, not on every recomposition.
            startDiscovery.invoke()
        }
    }

    Column(verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            Text(text = "Available devices",
                modifier = Modifier.weight(1f),
                style = textStyles.body1)
            if(isDiscovering.value) {
                DashCircularProgressIndicator(modifier = Modifier.size(20.dp))
            }
        }

        VerticalSpacer(height = Spacings.two)

        // When the set is empty and no rationale is shown, only the header and spacer are drawn.
        if(showPermissionRationale.value) {
            PermissionRationaleContent()
        } else if(availableSonarDevices.isNotEmpty()) {
            // A list snapshot lets the LazyColumn look devices up by index.
            val devicesList = availableSonarDevices.toList()
            LazyColumn(modifier = Modifier.weight(1f)) {
                items(devicesList.size, key = { i:Int -> "devicesList[i]:$i"})  {
                        i: Int ->
                    val s = devicesList[i]

                    // Discovery is stopped before createBond is called, and the bond call's
                    // boolean result is logged.
                    SonarListItem(text = s.sonarName, onClick = {
                        stopDiscovery.invoke()
                        Timber.d("FH: ${s.bluetoothDevice.createBond()}")
                    })
                }
            }
        }
    }

    // The key is the remembered state object, not its value, so this disposes only when the
    // content leaves composition.
    DisposableEffect(isDiscovering) {
        onDispose {
            stopDiscovery.invoke()
        }
    }
}

/**
 * A composable lambda drawing the sonar drawable in a 36dp circle of the primary color, tinted
 * with the background color and inset by half a spacing unit.
 */
val bluetoothSonarIcon = @Composable {
    Icon(
        painter = painterResource(R.drawable.sonar_icon),
        contentDescription = null,
        modifier = Modifier
            .size(36.dp)
            .background(
                color = MaterialTheme.colors.primary,
                shape = CircleShape,
            )
            .padding(
                all = Spacings.half,
            ),
        tint = MaterialTheme.colors.background,
    )
}
