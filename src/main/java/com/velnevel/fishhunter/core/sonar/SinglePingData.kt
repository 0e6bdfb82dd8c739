package com.velnevel.fishhunter.core.sonar

import com.velnevel.fishhunter.data.Units

/**
 * Header values of one decoded ping: depth in meters, water temperature in Celsius and battery in
 * percent. A null depthUnit hides the temperature reading in the header.
 */
data class SinglePingData(
    val depthInMeters: Float = 0f,
    val temperature: Float = 0f,
    val batteryPercentage: Float = 0f,
    val rangeInt: Int = 0,
    val transducerIndex: Int = 0,
    val timestamp: String = "",
    val depthUnit: Units? = Units.METRIC
)
