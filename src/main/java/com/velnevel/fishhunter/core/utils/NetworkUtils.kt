/*
 * Reports the device's Wi-Fi connection as a Flow of ConnectionState, classifying the joined
 * network by fuzzy SSID matching and by whether the device's IPv4 address equals CLIENT_WIFI_IP.
 * observeConnectivityAsFlow registers a callback for Wi-Fi networks with internet capability and
 * forwards what it reports into the flow. On API S and later, the callback reads the SSID in
 * onCapabilitiesChanged and the address in onLinkPropertiesChanged, with the isSonarWifi field
 * carrying the SSID result from the first to the second. On older versions, the legacy callback
 * only sends Unknown, and the flow then looks up the SSID and DHCP address itself. Losing the
 * network sends Disabled, and the callback is unregistered when collection ends.
 */
package com.velnevel.fishhunter.core.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO
import android.net.DhcpInfo
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.toLowerCase
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import timber.log.Timber

/**
 * Address the device must hold on a matched sonar network; any other address produces
 * RequireReboot in both callback paths.
 */
private const val CLIENT_WIFI_IP = "192.168.1.11"
private const val DEFAULT_MAC_ADDRESS = "AAAAAAAAAAAA"

const val SONAR_WIFI_IP = "192.168.1.1"

val Context.currentConnectivityState: ConnectionState
    get() {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return ConnectionState.Unknown
    }

private val Context.wifiInfo: WifiInfo
    get() {
        val wifi =
            applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wifi.connectionInfo
    }

/**
 * ipAddress holds the address as an Int with the first octet in the low byte, which toIpAddress
 * unpacks.
 */
private val Context.dhcpInfo: DhcpInfo
    get() {
        val wifi =
            applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wifi.dhcpInfo
    }

private fun getCurrentConnectivityState(connectivityManager: ConnectivityManager): ConnectionState {
    connectivityManager.activeNetwork?.let { network ->

        connectivityManager.getNetworkCapabilities(network)?.let { networkCapabilities ->

            when {
                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> {
                    ConnectionState.Unknown
                }

                else -> {
                    ConnectionState.Unknown
                }
            }
        }
    }

    return ConnectionState.Unknown
}

/**
 * Each collection registers its own callback. trySend does not suspend and drops the value if the
 * channel cannot take it, so it can be called from the framework's callback thread.
 */
fun Context.observeConnectivityAsFlow(): Flow<ConnectionState> = callbackFlow {

    val connectivityManager =
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    val callback =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            NetworkCallback {
                trySend(it)
            }
        } else {
            // Only Unknown triggers the SSID and address lookup below; Disabled from onLost is
            // passed through unchanged.
            LegacyNetworkCallback { connectionState ->
                if (connectionState == ConnectionState.Unknown) {
                    val ssid = wifiInfo.ssid
                    val ipAddress = dhcpInfo.ipAddress.toIpAddress()

                    val isFH = ssid.isFishHunter3DSSID()
                    val isPro = ssid.isFishHunterProSSID()

                    if (isFH || isPro) {
                        if (ipAddress != CLIENT_WIFI_IP) {
                            trySend(ConnectionState.RequireReboot)
                        } else {
                            if (isPro) {
                                trySend(ConnectionState.ConnectedPro)
                            } else if (isFH) {
                                trySend(ConnectionState.Connected3D)
                            }
                        }
                    } else {
                        trySend(ConnectionState.NotConnected)
                    }
                } else {
                    trySend(connectionState)
                }
            }
        }

    // Because of this request, the callback only hears about Wi-Fi networks that offer internet
    // capability.
    connectivityManager.registerNetworkCallback(
        NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build(),
        callback
    )

    // Remove callback when not used
    awaitClose {
        // Runs when the collector cancels or the channel closes; without unregistering, the
        // callback would stay registered and keep calling trySend on a closed channel.
        Timber.d("FH: wifi unregisterNetworkCallback")
        // Remove listeners
        connectivityManager.unregisterNetworkCallback(callback)
    }
}

/**
 * FLAG_INCLUDE_LOCATION_INFO makes the WifiInfo in transportInfo keep location-sensitive fields
 * such as the SSID.
 */
@RequiresApi(Build.VERSION_CODES.S)
private fun NetworkCallback(callback: (ConnectionState) -> Unit): NetworkCallback {
    return object : NetworkCallback(FLAG_INCLUDE_LOCATION_INFO) {
        // Set from the SSID in onCapabilitiesChanged, which Android calls before onLinkPropertiesChanged.
        private var isSonarWifi = false

        // Send a disconnected state if network was lost
        override fun onLost(network: Network) {
            callback(ConnectionState.Disabled)
        }
        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            super.onCapabilitiesChanged(network, networkCapabilities)

            // Capabilities without a WifiInfo return without sending anything.
            val wifiInfo = networkCapabilities.transportInfo as? WifiInfo
                ?: return

            val isFH = wifiInfo.ssid.isFishHunter3DSSID()
            isSonarWifi = isFH || wifiInfo.ssid.isFishHunterProSSID()

            if (wifiInfo.ssid.isFishHunterProSSID()) {
                callback.invoke(ConnectionState.ConnectedPro)
            } else if (isFH) {
                callback.invoke(ConnectionState.Connected3D)
            } else {
                callback.invoke(ConnectionState.NotConnected)
            }
        }

        override fun onLinkPropertiesChanged(
            network: Network,
            linkProperties: LinkProperties
        ) {
            super.onLinkPropertiesChanged(network, linkProperties)

            // Takes the first address whose text contains '.', i.e. IPv4; a link with only IPv6
            // addresses returns without sending.
            val address = linkProperties.linkAddresses
                .find { it.address.hostAddress?.contains('.') == true }
                ?.address?.hostAddress ?: return

            // A matching address sends nothing here, so the state sent by onCapabilitiesChanged
            // stands.
            if (isSonarWifi && address != CLIENT_WIFI_IP) {
                callback.invoke(ConnectionState.RequireReboot)
            }
        }
    }
}

/**
 * This callback cannot see the SSID, so it sends Unknown to make the flow look up the SSID and
 * DHCP address itself.
 */
private fun LegacyNetworkCallback(callback: (ConnectionState) -> Unit): NetworkCallback {
    return object : NetworkCallback() {
        override fun onAvailable(network: Network) {
            callback(ConnectionState.Unknown)
        }

        override fun onLost(network: Network) {
            callback(ConnectionState.Disabled)
        }
    }
}

// Matches when at most one of the pattern's letters is missing from the name (up to the first '_')
fun String.isFishHunter3DSSID(): Boolean {
    var t = 0

    // Rejects only names that are both shorter than 16 characters and do not start with F or f; a
    // long name passes whatever its first letter.
    if (this.length < 16 && !this.startsWith("F", true)) {
        return false
    }

    // A p or o anywhere in the name, in either case, rejects it, so names with those letters fall
    // to the Pro check instead.
    if (this.contains("P", true)) {
        return false
    }

    if (this.contains("o", true)) {
        return false
    }

    // Each pattern letter starts at 1 and is decremented per occurrence; repeats drive it below
    // zero, which still counts as found.
    val map = hashMapOf(
        'f' to 1,
        'i' to 1,
        's' to 1,
        'h' to 1,
        'u' to 1,
        'n' to 1,
        't' to 1,
        'e' to 1,
        'r' to 1,
        '_' to 1,
        'w' to 1
    )

    var s = this
    // An underscore at index 9 or lower rejects the name; otherwise the name is cut just after it,
    // so later characters are ignored. With no underscore, the whole name is scanned.
    t = s.indexOf("_", startIndex = 0, ignoreCase = false)

    if (t != -1) {
        if (t <= 9) {
            return false
        }

        s = s.substring(0, t + 1)
    }

    s.toLowerCase(Locale.current).forEach {
        if (map.containsKey(it))
            map[it] = map[it]!!.minus(1)
    }

    // Example: "FishHunter_" has its underscore at index 10, and every key except w reaches zero,
    // so one key stays positive and the result is true.
    return !(map.values.count { it > 0 } >= 2)
}

// Matches when at most one of the pattern's letters is missing from the name (up to the first '_')
fun String.isFishHunterProSSID(): Boolean {
    var t = 0

    if (this.length < 16 && !this.startsWith("F", true)) {
        return false
    }

    val map = hashMapOf(
        'f' to 1,
        'i' to 1,
        's' to 1,
        'h' to 1,
        'u' to 1,
        'n' to 1,
        't' to 1,
        'e' to 1,
        'r' to 1,
        '_' to 1,
        'p' to 1,
        'o' to 1
    )

    var s = this
    // Same underscore rule as the 3D check. Example: "FishHunterPro_" has its underscore at 13,
    // and every key reaches zero, so the result is true.
    t = s.indexOf("_", startIndex = 0, ignoreCase = false)

    if (t != -1) {
        if (t <= 9) {
            return false
        }

        s = s.substring(0, t + 1)
    }

    s.toLowerCase(Locale.current).forEach {
        if (map.containsKey(it))
            map[it] = map[it]!!.minus(1)
    }

    return !(map.values.count { it > 0 } >= 2)
}

private fun Int.toIpAddress(): String {
    val byte1 = this and 0xFF
    val byte2 = this shr 8 and 0xFF
    val byte3 = this shr 16 and 0xFF
    val byte4 = this shr 24 and 0xFF
    return ("$byte1.$byte2.$byte3.$byte4")
}
