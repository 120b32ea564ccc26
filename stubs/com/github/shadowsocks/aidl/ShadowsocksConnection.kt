/*
 * Replacement for the shadowsocks core library's service connection (ShadowsocksConnection,
 * IShadowsocksService, TrafficStats): binds in-process to Core.service, since this host runs
 * no bound service.
 */
package com.github.shadowsocks.aidl

import android.content.Context
import android.os.Handler
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.ServiceState

interface IShadowsocksService {
    val state: Int
}

class TrafficStats(var rxTotal: Long = 0, var txTotal: Long = 0)

/**
 * listenForDeath is ignored and onBinderDied is never called here, whereas the library's
 * connection links to binder death when it is true.
 */
class ShadowsocksConnection(private val handler: Handler, private val listenForDeath: Boolean) {
    interface Callback {
        fun stateChanged(state: ServiceState, profileName: String?, msg: String?)
        fun trafficUpdated(profileId: Long, stats: TrafficStats)
        fun trafficPersisted(profileId: Long)
        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected()
        fun onBinderDied()
    }

    private var callback: Callback? = null
    private var bandwidthTimeout = 0L
    private val trafficReport = object : Runnable {
        override fun run() {
            callback?.trafficUpdated(Core.activeProfileId, Core.service.traffic)
            handler.postDelayed(this, bandwidthTimeout)
        }
    }

    fun connect(context: Context, callback: Callback) {
        this.callback = callback
        Core.service.connections += this
        handler.post { this.callback?.onServiceConnected(Core.service) }
        setBandwidthTimeout(bandwidthTimeout)
    }

    fun disconnect(context: Context) {
        Core.service.connections -= this
        callback = null
        handler.removeCallbacks(trafficReport)
    }

    fun setBandwidthTimeout(timeout: Long) {
        bandwidthTimeout = timeout
        handler.removeCallbacks(trafficReport)
        if (timeout > 0 && callback != null) handler.postDelayed(trafficReport, timeout)
    }

    internal fun stateChanged(state: ServiceState, profileName: String?, msg: String?) =
        handler.post { callback?.stateChanged(state, profileName, msg) }
}
