/* Replacement for the shadowsocks core library's Profile and ProfileManager, kept in SharedPreferences. */
package com.github.shadowsocks.database

import android.content.Context
import com.github.shadowsocks.Core
import com.google.gson.Gson

class Profile(
    var id: Long = 0, var name: String = "", var host: String = "", var remotePort: Int = 8388,
    var password: String = "", var method: String = "", var ipv6: Boolean = false,
    var udpRelayDisabled: Boolean = false, var network: String = "", var username: String = "",
    var imei: String = "", var authUrl: String = "", var expireUrl: String = "", var expireDate: String = "",
)

object ProfileManager {
    private val profiles get() = Core.app.getSharedPreferences("profiles", Context.MODE_PRIVATE)

    fun ensureNotEmpty() {
        if (profiles.all.isEmpty()) updateProfile(Profile(id = 1))
    }

    fun getProfile(id: Long): Profile? =
        profiles.getString(id.toString(), null)?.let { Gson().fromJson(it, Profile::class.java) }

    /**
     * This also inserts a profile that does not exist yet, whereas the library's update fails
     * unless the profile is already stored.
     */
    fun updateProfile(profile: Profile) = profiles.edit().putString(profile.id.toString(), Gson().toJson(profile)).apply()
}
