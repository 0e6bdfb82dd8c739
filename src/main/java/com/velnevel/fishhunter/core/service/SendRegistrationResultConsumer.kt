/*
 * Success callback for device registration that writes the server's result field to the debug log
 * with an FH prefix.
 */
package com.velnevel.fishhunter.core.service

import com.velnevel.fishhunter.data.DeviceRegisterResult
import io.reactivex.rxjava3.functions.Consumer
import timber.log.Timber

internal object SendRegistrationResultConsumer : Consumer<DeviceRegisterResult> {
  override fun accept(result: DeviceRegisterResult) {
    Timber.d("FH: " + result.result)
  }
}
