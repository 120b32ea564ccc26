/*
 * Wraps the private "app" SharedPreferences file with typed reads and writes; each write uses
 * apply(), so the value can be read back at once while the disk write happens later.
 */
package ai.star.vpn

import android.content.Context
import android.content.SharedPreferences

/** The app's saved settings, kept in SharedPreferences. */
class AppPreferences private constructor(private val prefs: SharedPreferences) {
    fun getString(key: String, default: String): String = prefs.getString(key, default) ?: default
    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()
    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    fun getLong(key: String, default: Long) = prefs.getLong(key, default)
    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    companion object {
        // This builds a new wrapper on each call and reads App.instance, so it fails with an
        // uninitialized lateinit until App.onCreate has run.
        fun getDefault() = AppPreferences(App.instance.getSharedPreferences("app", Context.MODE_PRIVATE))
    }
}
