/*
 * Declares the callbacks that push scale, top offset, maximum depth, depth readouts and
 * directional quad taps into UI state.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

interface UiStateUpdater {
    fun updateScaleFactor(newScaleFactor: Float)
    fun updateTopOffset(newTopOffset: Float)
    fun updateMaxDepth(newMaxDepth: Float)
    fun onDirectionalQuadClick(normalizedX: Float, normalizedY: Float)
    fun updateCurrentDepthDisplay(depths: FloatArray?)
}
