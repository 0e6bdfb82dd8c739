/*
 * Unit conversions and formatting: speed to distance, metres and feet, scaling by 1.609344, raw
 * battery counts and unsigned bytes.
 */
package com.velnevel.fishhunter.core.utils

import com.velnevel.fishhunter.data.Units
import java.util.Locale

fun Speed.toMeters(timeTraveled: Int): Float = this.value / 3.6f * timeTraveled

fun Float.toDisplayText(units: Units) = when (units) {
    Units.METRIC -> "%.1f".format(Locale.getDefault(), this)
    Units.IMPERIAL -> "%.0f".format(Locale.getDefault(), this.toFeet())
}

fun Int.toRawBatteryValue() = this * 0.00645f * 3

fun Float.toMeters() = this * 0.3048f

fun Float.toFeet() = this / 0.3048f

fun Float.toKph() = this * 1.609344f

/**
 * Masks off the sign bits, so byte -1 becomes 255.
 */
fun Byte.toPositiveInt() = toInt().and(0x000000ff)
