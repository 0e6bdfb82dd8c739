/*
 * Error callback for the device registration subscription. Supplying it keeps RxJava from passing
 * failures to its global error handler.
 */
package com.velnevel.fishhunter.core.service

import io.reactivex.rxjava3.functions.Consumer

internal object SendRegistrationErrorConsumer : Consumer<Throwable> {
  // Registration errors are ignored.
  override fun accept(throwable: Throwable) {
  }
}
