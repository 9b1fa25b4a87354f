/*
 * Keeps each setting in the "settings" SharedPreferences, under the Kotlin property's own name,
 * through the pref delegate. A read returns the stored value, or the delegate's default when the
 * key is missing. A write stores Booleans and Longs as such and anything else as a String,
 * committed with apply. Core.init must have run first, since the preferences come from Core.app.
 */
package com.github.shadowsocks.preference

import android.content.Context
import android.content.SharedPreferences
import com.github.shadowsocks.Core
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** The app's settings and the remote config, one name per value. */
object DataStore {
    private val prefs: SharedPreferences get() = Core.app.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * The property's name is the key, so renaming a property leaves its stored value behind and
     * reads fall back to the default.
     */
    private fun <T> pref(default: T) = object : ReadWriteProperty<Any, T> {
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Any, property: KProperty<*>): T = prefs.all[property.name] as T? ?: default

        override fun setValue(thisRef: Any, property: KProperty<*>, value: T) = prefs.edit().apply {
            when (value) {
                is Boolean -> putBoolean(property.name, value)
                is Long -> putLong(property.name, value)
                else -> putString(property.name, value as String)
            }
        }.apply()
    }

    var profileId by pref(0L)
    /**
     * Written together with profileId, so the choice can be found again by host once the list is
     * stored with new ids (see Core.switchProfile).
     */
    var profileHost by pref("")
    var connectedTime by pref(0L)
    var connectionId by pref("")

    // Ads stay off until the remote config turns them on.
    var isAdsEnabled by pref(false)
    var isConnectInterstitialEnabled by pref(false)
    var isDisconnectInterstitialEnabled by pref(false)
    var bannerEnabled by pref(false)
    var nativeEnabled by pref(false)
    var appopenEnabled by pref(false)
    var admobAppId by pref("")
    var admobBannerUnitId by pref("")
    var admobNativeUnitId by pref("")
    var admobConnectInterstitialUnitId by pref("")
    var admobDisconnectInterstitialUnitId by pref("")
    var admobAppOpenUnitId by pref("")
    var aboutUrl by pref("")
    var privacyUrl by pref("")

    // Where the app's requests go.
    var apiBaseUrl by pref("https://api.service.example/v2/")
    var ipLookupUrl by pref("http://ip-api.com/json/")
    var networkCheckUrl by pref("https://www.google.com")
    var connectionTestUrl by pref("https://www.google.com/generate_204")
}
