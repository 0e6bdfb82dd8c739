/*
 * Recognises devices only by the shape and prefix of their hardware address.
 */
@file:JvmName("BluetoothHandlerKt")

package com.velnevel.fishhunter.core.service

import android.bluetooth.BluetoothDevice

/**
 * True only for a 17-character address that starts with 00:06:66.
 */
fun BluetoothDevice.isFishHunter() = address.length == 17 && address.startsWith("00:06:66")
