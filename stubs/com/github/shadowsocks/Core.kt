/* Replacement for the shadowsocks core library's Core: the members MainActivity calls. */
package com.github.shadowsocks

import android.app.Application
import com.github.shadowsocks.bg.VpnServiceStandIn
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.preference.SharedPreferenceDataStore

object Core {
    lateinit var app: Application
    lateinit var service: VpnServiceStandIn
    var activeProfileId = 0L

    fun init(app: Application) {
        this.app = app
        service = VpnServiceStandIn()
        DataStore.publicStore = SharedPreferenceDataStore("public")
    }

    fun switchProfile(id: Long) {
        activeProfileId = id
    }

    /**
     * This runs the in-process VpnServiceStandIn instead of starting an Android service.
     */
    fun startService() = service.start()
    fun stopService() = service.stop()
}
