/* Replacement for the shadowsocks core library's ServiceState. */
package com.github.shadowsocks.bg

enum class ServiceState(val canStop: Boolean = false) {
    Idle, Connecting(true), Connected(true), Stopping, Stopped,
}
