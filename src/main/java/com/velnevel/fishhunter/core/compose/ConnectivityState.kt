package com.velnevel.fishhunter.core.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import com.velnevel.fishhunter.core.utils.ConnectionState
import com.velnevel.fishhunter.core.utils.currentConnectivityState
import com.velnevel.fishhunter.core.utils.observeConnectivityAsFlow

/**
 * The current sonar connectivity, starting from the state at composition and following every
 * change while in composition.
 */
@Composable
fun connectivityState(): State<ConnectionState> {
	val context = LocalContext.current
	return produceState(initialValue = context.currentConnectivityState) {
		context.observeConnectivityAsFlow().collect { value = it }
	}
}
