/*
 * Lists the states that WifiKernel's connectionState can hold.
 */
package com.velnevel.fishhunter.core.service

enum class WifiConnectionState {
    UNKNOWN, CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED, FAILED, READ, WRITE
}
