package com.github.shadowsocks.tasker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.github.shadowsocks.Core
import com.github.shadowsocks.database.ProfileManager

/** The Tasker/Locale plug-in's fire intent: switches the service on with its profile, or off. */
class ActionFireReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val settings = Settings.fromIntent(intent)
        // An unknown id keeps the current profile, so no dead id is stored.
        if (ProfileManager.getProfile(settings.profileId) != null) Core.switchProfile(settings.profileId)
        // Runs whether or not the profile was found.
        if (settings.switchOn) Core.startService() else Core.stopService()
    }
}
