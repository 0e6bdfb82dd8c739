/*
 * Registers a broadcast receiver for the given actions while in composition, unregisters it on
 * disposal, and always calls the latest onSystemEvent. The effect restarts only when context or
 * systemAction changes; a change to otherActions alone keeps the old filter.
 */
package com.velnevel.fishhunter.core.compose

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/**
 * Receives the system broadcasts of systemAction and otherActions while in composition.
 */
@Composable
fun SystemBroadcastReceiver(
	systemAction: String,
	otherActions: List<String> = emptyList(),
	onSystemEvent: (Intent) -> Unit
) {
	val context = LocalContext.current
	// Lets the receiver call the newest callback without being registered again on each
	// recomposition.
	val currentOnSystemEvent by rememberUpdatedState(onSystemEvent)
	DisposableEffect(context, systemAction) {
		val intentFilter = IntentFilter(systemAction)
		otherActions.forEach { intentFilter.addAction(it) }
		val systemReceiver = object : BroadcastReceiver() {
			override fun onReceive(context: Context?, intent: Intent) {
				currentOnSystemEvent(intent)
			}
		}
		context.registerReceiver(systemReceiver, intentFilter)
		// A restarted effect removes its old receiver here before the new one is registered.
		onDispose {
			context.unregisterReceiver(systemReceiver)
		}
	}
}
