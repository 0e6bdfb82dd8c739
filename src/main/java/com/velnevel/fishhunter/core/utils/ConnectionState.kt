/*
 * Closed set of connection states, each a singleton, so a when over them can be exhaustive.
 */
package com.velnevel.fishhunter.core.utils

sealed class ConnectionState {
    object NotConnected : ConnectionState()
    object ConnectedPro : ConnectionState()
    object Connected3D : ConnectionState()
    object Disabled : ConnectionState()
    object RequireReboot : ConnectionState()
    object Unknown : ConnectionState()
}
