package com.velnevel.fishhunter.ui.view

import kotlinx.coroutines.CoroutineScope

/**
 * Angles (radians) of the dots of an animated progress indicator.
 */
interface ProgressState {
    operator fun get(index: Int): Float
    fun start(scope: CoroutineScope)
}
