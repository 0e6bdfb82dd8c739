/*
 * A device registration outcome: a boolean result plus an optional error message.
 */
package com.velnevel.fishhunter.data

data class DeviceRegisterResult(val result: Boolean, val errorMessage: String?)
