/*
 * Requests that change sonar settings: each takes the new setting as an Int, except auto-ranging,
 * which is switched on or off by a flag.
 */
package com.velnevel.fishhunter.core.sonar

/**
 * Setting commands sent to the sonar.
 */
interface CommandInterface {
    fun requestNewPulseWidth(pulseWidthInt: Int)
    fun requestNewFrequency(freqInt: Int)
    fun requestNewRange(rangeInt: Int)
    fun requestNewGain(gainInt: Int)
    fun requestNewTvg(tvgInt: Int)
    fun requestNewSonarChannel(channelInt: Int)
    fun requestNewTransducerMode(modeInt: Int)
    fun updateNewPowerInt(powerInt: Int)
    fun triggerIsAutoRanging(enable: Boolean)
}
