/*
 * Stand-in for the VPN tunnel service (no TUN device or native proxy can run here): it reaches the
 * current profile's server over TCP and reports the states and the device's traffic as the real
 * service reports them to its bound clients.
 */
package com.github.shadowsocks.bg

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import com.github.shadowsocks.Core
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.IShadowsocksServiceCallback
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.database.Profile
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread

class VpnTunnelService : Service() {
    companion object {
        const val ACTION_CLOSE = "com.aradapps.aravpn.CLOSE"
        private const val CONNECT_TIMEOUT = 5000
    }

    private val handler = Handler(Looper.getMainLooper())
    private var state = BaseService.State.Stopped
    private var profile: Profile? = null
    /**
     * Plain collections: a client that dies without unregistering stays here, where the real
     * service's RemoteCallbackList drops it.
     */
    private val callbacks = mutableSetOf<IShadowsocksServiceCallback>()
    private val bandwidthListeners = mutableMapOf<IShadowsocksServiceCallback, Long>()
    private var lastRx = 0L
    private var lastTx = 0L
    private var lastTime = 0L

    private val binder = object : Binder(), IShadowsocksService {
        override val state get() = this@VpnTunnelService.state.ordinal
        override fun registerCallback(cb: IShadowsocksServiceCallback) {
            callbacks += cb
        }

        override fun startListeningForBandwidth(cb: IShadowsocksServiceCallback, timeout: Long) {
            bandwidthListeners[cb] = timeout
            scheduleTraffic()
        }

        override fun stopListeningForBandwidth(cb: IShadowsocksServiceCallback) {
            bandwidthListeners -= cb
        }

        override fun unregisterCallback(cb: IShadowsocksServiceCallback) {
            callbacks -= cb
            bandwidthListeners -= cb
        }
    }

    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (state.canStop) stop(null)
        }
    }

    private val traffic = Runnable {
        val stats = sample()
        for (cb in bandwidthListeners.keys.toList()) cb.trafficUpdated(profile?.id ?: 0, stats)
        scheduleTraffic()
    }

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter(ACTION_CLOSE)
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(closeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else registerReceiver(closeReceiver, filter)
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (state.canStop) return START_NOT_STICKY
        val profile = Core.currentProfile?.main ?: return START_NOT_STICKY.also { stop("no profile selected") }
        this.profile = profile
        changeState(BaseService.State.Connecting)
        thread {
            val error = try {
                // Only a TCP connect within CONNECT_TIMEOUT (5 seconds) is tried; unlike the real
                // service, nothing is tunneled afterwards.
                Socket().use { it.connect(InetSocketAddress(profile.host, profile.remotePort), CONNECT_TIMEOUT) }
                null
            } catch (e: IOException) {
                "${profile.host}:${profile.remotePort}: ${e.message ?: e.javaClass.simpleName}"
            }
            handler.post {
                if (state != BaseService.State.Connecting) return@post
                if (error != null) return@post stop(error)
                sample()
                changeState(BaseService.State.Connected)
                scheduleTraffic()
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(traffic)
        unregisterReceiver(closeReceiver)
        super.onDestroy()
    }

    private fun scheduleTraffic() {
        handler.removeCallbacks(traffic)
        val interval = bandwidthListeners.values.minOrNull() ?: return
        if (state == BaseService.State.Connected) handler.postDelayed(traffic, interval)
    }

    /** The rates since the last reading of the device's traffic totals. */
    private fun sample(): TrafficStats {
        val rx = android.net.TrafficStats.getTotalRxBytes().coerceAtLeast(0)
        val tx = android.net.TrafficStats.getTotalTxBytes().coerceAtLeast(0)
        val now = SystemClock.elapsedRealtime()
        val elapsed = (now - lastTime).coerceAtLeast(1)
        val stats = TrafficStats((tx - lastTx).coerceAtLeast(0) * 1000 / elapsed,
            (rx - lastRx).coerceAtLeast(0) * 1000 / elapsed)
        lastRx = rx
        lastTx = tx
        lastTime = now
        return stats
    }

    private fun stop(msg: String?) {
        handler.removeCallbacks(traffic)
        changeState(BaseService.State.Stopping)
        changeState(BaseService.State.Stopped, msg)
        stopSelf()
    }

    private fun changeState(state: BaseService.State, msg: String? = null) {
        this.state = state
        for (cb in callbacks.toList()) cb.stateChanged(state.ordinal, profile?.name, msg)
    }
}
