/*
 * Stand-in for the VPN service (the device's VPN and the native proxy behind it), which this host
 * lacks. Core makes one when the app starts; it runs in-process, carries no traffic (its totals
 * stay zero) and posts each change of state to the bound connections.
 */
package com.github.shadowsocks.bg

import android.os.Handler
import android.os.Looper
import com.github.shadowsocks.Core
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.database.ProfileManager

class VpnServiceStandIn : IShadowsocksService {
    internal val connections = mutableSetOf<ShadowsocksConnection>()
    val traffic = TrafficStats()
    override var state = ServiceState.Idle.ordinal
        private set

    private fun moveTo(next: ServiceState, msg: String? = null) = Handler(Looper.getMainLooper()).post {
        state = next.ordinal
        val name = ProfileManager.getProfile(Core.activeProfileId)?.name
        connections.toList().forEach { it.stateChanged(next, name, msg) }
    }

    fun start() {
        moveTo(ServiceState.Connecting)
        if (ProfileManager.getProfile(Core.activeProfileId)?.host.isNullOrEmpty()) {
            moveTo(ServiceState.Stopped, "The profile has no server host")
        } else moveTo(ServiceState.Connected)
    }

    fun stop() {
        moveTo(ServiceState.Stopping)
        moveTo(ServiceState.Stopped)
    }
}
