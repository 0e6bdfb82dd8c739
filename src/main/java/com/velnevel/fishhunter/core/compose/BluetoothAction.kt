/*
 * Outcome of the Bluetooth enable request: the user accepted or declined it.
 */
package com.velnevel.fishhunter.core.compose

sealed class BluetoothAction {
	object BluetoothEnabled : BluetoothAction()
	object BluetoothDisabled : BluetoothAction()
}
