package com.github.shadowsocks.aidl

/** What the VPN service's binder offers its clients. */
interface IShadowsocksService {
    /** A BaseService.State ordinal. */
    val state: Int

    /**
     * Pair each registration with unregisterCallback for the same cb.
     */
    fun registerCallback(cb: IShadowsocksServiceCallback)
    /**
     * timeout is the interval in ms between traffic updates sent to cb.
     */
    fun startListeningForBandwidth(cb: IShadowsocksServiceCallback, timeout: Long)
    fun stopListeningForBandwidth(cb: IShadowsocksServiceCallback)
    fun unregisterCallback(cb: IShadowsocksServiceCallback)
}

/** What the service reports to a registered client, on the main thread. */
interface IShadowsocksServiceCallback {
    fun stateChanged(state: Int, profileName: String?, msg: String?)
    fun trafficUpdated(profileId: Long, stats: TrafficStats)
}
