/*
 * Converts automation plugin settings between a Bundle and an Intent under Locale-style extra
 * keys. fromIntent reads the bundle extra into a Settings, and toIntent writes switchOn and
 * profileId back with a readable blurb. Missing values default to switching on with no profile.
 */
package com.github.shadowsocks.tasker

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.core.os.bundleOf

import com.aradapps.aravpn.R
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager

class Settings(bundle: Bundle?) {
    var switchOn = bundle?.getBoolean("switch_on", true) ?: true
    var profileId = bundle?.getLong("profile_id", -1) ?: -1
    init {
        // A profile_id stored as an Int reads as -1 through getLong, so it is retried as an Int
        // and widened; for example, Int 5 becomes 5L.
        if (profileId < 0) profileId = (bundle?.getInt("profile_id", -1) ?: -1).toLong()
    }

    fun toIntent(context: Context): Intent {
        // If no profile matches, such as for id -1, the blurb falls back to the default start or
        // stop text.
        val profile = ProfileManager.getProfile(profileId)
        return Intent()
                .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundleOf(
                        "switch_on" to switchOn,
                        "profile_id" to profileId))
                .putExtra("com.twofortyfouram.locale.intent.extra.BLURB", if (profile != null) context.getString(
                        if (switchOn) R.string.start_service else R.string.stop_service, profile.formattedName)
                else context.getString(if (switchOn) R.string.start_service_default else R.string.stop))
    }

    companion object {
        fun fromIntent(intent: Intent) =
                Settings(intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE"))
    }
}
