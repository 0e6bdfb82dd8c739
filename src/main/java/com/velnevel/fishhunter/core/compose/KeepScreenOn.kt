/*
 * Keeps the display awake while this composable is composed: the window flag is added on entry and
 * cleared on disposal.
 */
package com.velnevel.fishhunter.core.compose

import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import com.velnevel.fishhunter.core.utils.findActivity

@Composable
fun KeepScreenOn() = with(LocalContext.current) {
	DisposableEffect(Unit) {
		// If no activity is found, both flag calls are skipped.
		val window = findActivity()?.window
		window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		onDispose {
			window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		}
	}
}
