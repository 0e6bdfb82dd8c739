package com.velnevel.fishhunter.core.compose

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
fun ValidateBluetooth(bluetoothAction: (BluetoothAction) -> Unit) {
	val contract = ActivityResultContracts.StartActivityForResult()
	// Result codes other than OK and CANCELED produce no callback.
	val launcher = rememberLauncherForActivityResult(contract) { activityResult ->
		when (activityResult.resultCode) {
			Activity.RESULT_OK -> bluetoothAction(BluetoothAction.BluetoothEnabled)
			Activity.RESULT_CANCELED -> bluetoothAction(BluetoothAction.BluetoothDisabled)
		}
	}
	// LaunchedEffect runs once when this composable enters the composition, so the enable request
	// is launched once rather than on each recomposition.
	LaunchedEffect(Unit) {
		launcher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
	}
}
