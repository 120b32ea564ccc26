/*
 * Replacement for the hosted remote-config client: fetches the settings from the server in
 * stubs/server at the URL of the system property remoteConfig.url.
 */
package com.github.shadowsocks.bg.remote

import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.github.shadowsocks.Core
import org.json.JSONObject

object RemoteConfig {
    interface VpnSettingCallbackLogin {
        fun callBack(result: Boolean)
    }

    private var settings = JSONObject()

    fun setVpnSettingCallback(callback: VpnSettingCallbackLogin) {
        val url = System.getProperty("remoteConfig.url", "http://localhost:8080/config")
        val queue = Volley.newRequestQueue(Core.app)
        queue.add(JsonObjectRequest(url, null,
            { queue.stop(); settings = it; callback.callBack(true) }, { queue.stop(); callback.callBack(false) }))
    }

    fun getVpnSetting(key: String): String = settings.getString(key)
}
