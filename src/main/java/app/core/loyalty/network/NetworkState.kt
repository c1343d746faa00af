/*
 * Answers each connectivity question from the capability set current at the call and keeps no
 * state, so missing capabilities give false and the shared monitor acts like any new instance.
 */
package app.core.loyalty.network

import android.content.Context
import android.net.NetworkCapabilities
import app.util.getNetworkCapabilities

/**
 * Reads the device's network from the active network's capabilities.
 */
class NetworkState {

    fun isConnected(context: Context): Boolean =
        getNetworkCapabilities(context)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    fun isWifiConnected(context: Context): Boolean =
        getNetworkCapabilities(context)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

    companion object {
        val monitor = NetworkState()
    }
}
