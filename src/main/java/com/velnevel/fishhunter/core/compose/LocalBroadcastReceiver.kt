/*
 * Passes in-app events through LocalBroadcastManager under one fixed action. localBroadcast stamps
 * an intent with that action and sends it. LocalBroadcastReceiver listens while composed, forwards
 * each intent to its callback, and unregisters on disposal.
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager

private const val LOCAL_BROADCAST_FILTER = "sonar_broadcast_filter"

@Composable
fun LocalBroadcastReceiver(onSystemEvent: (Intent) -> Unit) {
	val context = LocalContext.current
	// rememberUpdatedState lets the registered receiver call the newest callback without
	// re-registering on each recomposition.
	val currentOnSystemEvent by rememberUpdatedState(onSystemEvent)
	DisposableEffect(context, LOCAL_BROADCAST_FILTER) {
		val intentFilter = IntentFilter(LOCAL_BROADCAST_FILTER)
		val systemReceiver = object : BroadcastReceiver() {
			override fun onReceive(context: Context?, intent: Intent) {
				currentOnSystemEvent(intent)
			}
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(systemReceiver, intentFilter)
		onDispose {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(systemReceiver)
		}
	}
}

fun Intent.localBroadcast(context: Context) =
	LocalBroadcastManager
		.getInstance(context)
		.sendBroadcast(apply { action = LOCAL_BROADCAST_FILTER })
