package com.github.shadowsocks.bg

object BaseService {
    /** The service sends a state as its ordinal, so the order matters. */
    enum class State(val canStop: Boolean = false) {
        /**
         * canStop is true only for Connecting and Connected.
         */
        Idle,
        Connecting(true),
        Connected(true),
        Stopping,
        Stopped,
    }
}
