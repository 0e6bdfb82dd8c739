/*
 * Starts and stops Bluetooth device discovery by passing each call to the injected
 * BluetoothHandler and returning its Boolean result unchanged.
 */
package com.velnevel.fishhunter.feature.addsonar.searchdevice

import com.velnevel.fishhunter.core.base.BaseViewModel
import com.velnevel.fishhunter.core.service.BluetoothHandler
import javax.inject.Inject
import dagger.hilt.android.lifecycle.HiltViewModel

/**
 * Hilt builds this ViewModel and supplies the BluetoothHandler through the injected constructor.
 */
@HiltViewModel
class SearchDeviceViewModel @Inject constructor(
    private val bluetoothHandler: BluetoothHandler,
):BaseViewModel() {

    fun runBluetoothDiscovery(): Boolean =
        bluetoothHandler.discoverDevices()

    fun stopBluetoothDiscovery(): Boolean =
        bluetoothHandler.cancelDiscovery()

}
