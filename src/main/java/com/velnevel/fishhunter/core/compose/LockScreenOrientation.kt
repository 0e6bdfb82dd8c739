/*
 * Composable that asks the hosting activity to switch to a requested ActivityInfo orientation, but
 * only when the current configuration orientation does not already satisfy it. It reads the
 * context and configuration from composition locals, decides with a when, then applies the request
 * from a one-shot effect.
 */
package com.velnevel.fishhunter.core.compose

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import com.velnevel.fishhunter.core.utils.findActivity

@Composable
fun LockScreenOrientation(
    requestedOrientation: Int
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val currentOrientation = configuration.orientation

    // Only request a change when the current orientation doesn't already match the requested one
    val shouldLock = when (currentOrientation) {
        // For example, in a portrait configuration, requesting SENSOR_LANDSCAPE, or any value
        // outside the two portrait constants, gives true; requesting PORTRAIT gives false.
        Configuration.ORIENTATION_PORTRAIT -> requestedOrientation !in listOf(
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        )
        Configuration.ORIENTATION_LANDSCAPE -> requestedOrientation !in listOf(
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        )
        else -> requestedOrientation in listOf(
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        )
    }

    if (shouldLock) {
        // Keyed on Unit, the effect runs once while shouldLock stays true; once the orientation
        // matches, shouldLock becomes false and the effect leaves composition.
        LaunchedEffect(Unit) {
            // If no activity is found, the request is silently skipped.
            context.findActivity()?.apply {
                this.requestedOrientation = requestedOrientation
            }
        }
    }
}
