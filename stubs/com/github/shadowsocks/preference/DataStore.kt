/* Replacement for the shadowsocks core library's DataStore: a PreferenceDataStore over SharedPreferences. */
package com.github.shadowsocks.preference

import android.content.Context
import androidx.preference.PreferenceDataStore
import com.github.shadowsocks.Core

interface OnPreferenceDataStoreChangeListener {
    fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String)
}

/**
 * Only strings are stored. Other put calls reach PreferenceDataStore's defaults, which throw
 * UnsupportedOperationException, unlike the library's store.
 */
class SharedPreferenceDataStore(name: String) : PreferenceDataStore() {
    private val prefs = Core.app.getSharedPreferences(name, Context.MODE_PRIVATE)
    private val listeners = mutableSetOf<OnPreferenceDataStoreChangeListener>()

    override fun getString(key: String, defValue: String?) = prefs.getString(key, defValue)
    override fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
        listeners.toList().forEach { it.onPreferenceDataStoreChanged(this, key) }
    }

    fun registerChangeListener(listener: OnPreferenceDataStoreChangeListener) = listeners.add(listener)
    fun unregisterChangeListener(listener: OnPreferenceDataStoreChangeListener) = listeners.remove(listener)
}

object DataStore {
    lateinit var publicStore: SharedPreferenceDataStore
    val serviceMode get() = publicStore.getString("serviceMode", null) ?: "vpn"
}
