/*
 * Lets the GL renderer report the top offset, maximum depth, current depths and fish-sound events
 * back to its host.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

interface RendererCallback {
    fun updateTopOffset(newTopOffset: Float)
    fun updateMaxDepth(newMaxDepth: Float)
    fun updateCurrentDepthDisplay(depths: FloatArray?)
    fun playFishSound()
}
