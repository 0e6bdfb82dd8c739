/*
 * A device registration reply with a string result and an optional message.
 */
package com.velnevel.fishhunter.data

data class DeviceRegisterDTO(val result: String, val msg: String?)
