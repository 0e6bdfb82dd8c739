/*
 * Contract for starting and stopping device discovery, listing bonded devices and reporting
 * whether the device has Bluetooth hardware.
 */
package com.velnevel.fishhunter.core.service

import android.bluetooth.BluetoothDevice

@Suppress("unused")
interface IBluetoothHandler {
    fun discoverDevices(): Boolean
    fun cancelDiscovery(): Boolean
    val pairedSonars: List<BluetoothDevice>
    val hasBluetoothFeature : Boolean
}
