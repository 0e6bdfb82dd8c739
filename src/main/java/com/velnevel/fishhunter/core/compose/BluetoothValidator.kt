package com.velnevel.fishhunter.core.compose

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect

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
	// SideEffect runs after every successful recomposition, so the enable request is launched
	// again each time this composable recomposes.
	SideEffect {
		launcher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
	}
}
