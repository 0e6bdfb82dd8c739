/*
 * Injectable holder of a mutable connection state, starting at UNKNOWN.
 */
package com.velnevel.fishhunter.core.service

import javax.inject.Inject

class WifiKernel @Inject constructor() {

    var connectionState = WifiConnectionState.UNKNOWN
}
