package com.velnevel.fishhunter.core.sonar

/**
 * Events the sonar kernel and its message handler report to the screen.
 */
interface KernelCallback {
    fun saveSingleBottomMappingScan(byteBuffer: ByteArray, sessionName: String, transducerIndex: Int, timestampString: String)
    fun saveSingleBathymetricScan(byteBuffer: ByteArray, sessionName: String, timestampString: String)
    fun showToast(messageRes: Int)
    fun killScreen()
    fun playPingSound()
    fun showLoading()
    fun hideLoading()
    fun launchCounter()
    fun removeCounter()
    fun nextCounter(goNext: Boolean)
    fun resetChannel()
}
