/* Replacement for the shadowsocks core library's ServiceLauncher and SingleInstanceActivity. */
package com.github.shadowsocks.utils

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.ServiceState

object ServiceLauncher {
    /** A running service takes up the switched profile; a stopped one stays stopped. */
    fun launch() {
        if (Core.service.state == ServiceState.Connected.ordinal) Core.startService()
    }
}

object SingleInstanceActivity {
    private val live = mutableSetOf<Class<*>>()

    fun registerActivity(activity: ComponentActivity): SingleInstanceActivity? {
        if (!live.add(activity.javaClass)) {
            activity.finish()
            return null
        }
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) live.remove(activity.javaClass)
        })
        return this
    }
}
