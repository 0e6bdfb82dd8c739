/*
 * Exposes whether the device has Bluetooth, taken from the injected handler when the view model is
 * created.
 */
package com.velnevel.fishhunter.feature.addsonar.choosesonar

import com.velnevel.fishhunter.core.base.BaseViewModel
import com.velnevel.fishhunter.core.service.IBluetoothHandler
import javax.inject.Inject
import dagger.hilt.android.lifecycle.HiltViewModel

@HiltViewModel
class ChooseSonarViewModel @Inject constructor(
    bluetoothHandler: IBluetoothHandler
): BaseViewModel() {

    /**
     * The handler is a plain constructor parameter, not a property, so this value is all the view
     * model keeps from it.
     */
    val hasBluetoothFeature = bluetoothHandler.hasBluetoothFeature
}
