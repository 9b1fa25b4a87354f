package com.github.shadowsocks

import android.app.Application
import android.content.Intent
import com.github.shadowsocks.bg.VpnTunnelService
import com.github.shadowsocks.database.PrivateDatabase
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore

object Core {
    /** The profile the service connects with. */
    class ActiveProfile(val main: Profile)

    lateinit var app: Application
        private set

    /**
     * Looked up on every read; null when the stored id matches no row, for example after the list
     * is stored again.
     */
    val currentProfile: ActiveProfile?
        get() = ProfileManager.getProfile(DataStore.profileId)?.let { ActiveProfile(it) }

    fun init(app: Application) {
        this.app = app
        PrivateDatabase.init(app)
    }

    /** Each launch stores the list again with new ids, so the host is kept too to restore the choice. */
    fun switchProfile(id: Long): Profile? {
        val profile = ProfileManager.getProfile(id)
        DataStore.profileId = id
        // An id with no row is still stored, with an empty host.
        DataStore.profileHost = profile?.host ?: ""
        return profile
    }

    fun startService() {
        app.startService(Intent(app, VpnTunnelService::class.java))
    }

    /**
     * Stopping needs no binding; the broadcast is delivered only within this package.
     */
    fun stopService() = app.sendBroadcast(Intent(VpnTunnelService.ACTION_CLOSE).setPackage(app.packageName))
}
