/*
 * Callbacks through which sonar view code reports device changes outward: range, power, depths,
 * header ping data, transducer index and auto-range status, plus hiding temperature and leaving
 * the screen.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import com.velnevel.fishhunter.core.sonar.SinglePingData

interface DeviceStateUpdater {
    fun hideTemperatureDisplay()
    fun exitScreen(reason: String)

    fun updateAutoRangeSelection(rangeInt: Int)
    fun updatePowerSetting(powerInt: Int)
    fun updateRangeIndex(rangeInt: Int)
    fun updateMinMaxDepths(minDepth: Float, maxDepth:Float)
    fun updateHeaderInfo(singlePingData: SinglePingData)
    /**
     * Callers that omit isOn pass true.
     */
    fun updateScanPanel(isOn: Boolean =true)
    fun updatePreviousTransducerIndex(transducerIndex:Int)
    fun updateIsAutoRangeRunning(isRunning:Boolean)

}
