/*
 * Waits two seconds after first composition, then calls the latest onTimeout callback once.
 */
package com.velnevel.fishhunter.feature.splash

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import kotlinx.coroutines.delay

private const val SplashWaitTimeMillis = 2000L

@Composable
fun SplashScreen(onTimeout: () -> Unit) {
    val currentOnTimeout by rememberUpdatedState(onTimeout)
    // The constant key keeps the delay from restarting on recomposition.
    LaunchedEffect(key1 = true) {
        delay(SplashWaitTimeMillis)
        currentOnTimeout()
    }
}
