/*
 * Keeps one binding to VpnTunnelService and relays its reports to a single Callback. connect binds
 * once and stores the callback. onServiceConnected registers the relay object, starts traffic
 * updates when bandwidthTimeout is above zero, then hands the service over. disconnect undoes each
 * of these steps and clears every field, so connect may be called again. The relay turns each
 * state ordinal back into a BaseService.State.
 */
package com.github.shadowsocks.aidl

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.bg.VpnTunnelService

/** Binds the VPN service and hands its state and traffic to a callback. */
class ShadowsocksConnection(private val listenForDeath: Boolean = false) : ServiceConnection,
    IBinder.DeathRecipient {
    interface Callback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
        fun trafficUpdated(profileId: Long, stats: TrafficStats) {}
        fun trafficPersisted(profileId: Long) {}
        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected() {}
        fun onBinderDied() {}
    }

    /**
     * Stops a second bind and stops an unbind when nothing was bound; only connect sets it and
     * only disconnect clears it.
     */
    private var connectionActive = false
    private var callback: Callback? = null
    private var binder: IBinder? = null
    var service: IShadowsocksService? = null
        private set

    /**
     * One object serves every registration, so unregisterCallback and stopListeningForBandwidth
     * name the same callback that registerCallback was given.
     */
    private val serviceCallback = object : IShadowsocksServiceCallback {
        override fun stateChanged(state: Int, profileName: String?, msg: String?) {
            // The ordinal indexes the enum, e.g. 2 gives Connected; an ordinal past the last state
            // throws.
            callback?.stateChanged(BaseService.State.values()[state], profileName, msg)
        }

        override fun trafficUpdated(profileId: Long, stats: TrafficStats) {
            callback?.trafficUpdated(profileId, stats)
        }
    }

    /** Traffic updates are asked for at this interval (ms) while bound; 0 asks for none. */
    var bandwidthTimeout = 0L
        set(value) {
            // With no service bound, only the field changes, and onServiceConnected applies it
            // once the binding arrives.
            service?.apply {
                if (value > 0) startListeningForBandwidth(serviceCallback, value)
                else stopListeningForBandwidth(serviceCallback)
            }
            field = value
        }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // A binder of any other type is ignored, leaving service null and the callback uninformed.
        val service = binder as? IShadowsocksService ?: return
        this.binder = binder
        this.service = service
        if (listenForDeath) binder.linkToDeath(this, 0)
        service.registerCallback(serviceCallback)
        if (bandwidthTimeout > 0) service.startListeningForBandwidth(serviceCallback, bandwidthTimeout)
        callback?.onServiceConnected(service)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        service = null
        binder = null
        callback?.onServiceDisconnected()
    }

    /**
     * Unlike onServiceDisconnected, this keeps binder and the binding, so disconnect still unlinks
     * and unbinds them.
     */
    override fun binderDied() {
        service = null
        callback?.onBinderDied()
    }

    fun connect(context: Context, callback: Callback) {
        if (connectionActive) return
        connectionActive = true
        this.callback = callback
        context.bindService(Intent(context, VpnTunnelService::class.java), this, Context.BIND_AUTO_CREATE)
    }

    fun disconnect(context: Context) {
        // Unregistered first, while service still points at the bound service.
        service?.unregisterCallback(serviceCallback)
        if (connectionActive) try {
            context.unbindService(this)
        } catch (_: IllegalArgumentException) { }   // the service was never bound
        connectionActive = false
        if (listenForDeath) try {
            binder?.unlinkToDeath(this, 0)
        } catch (_: NoSuchElementException) { }
        binder = null
        service = null
        callback = null
    }
}
