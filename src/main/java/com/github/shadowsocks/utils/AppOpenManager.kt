/*
 * Loads one app-open ad at a time, shows it over the activity in front, and loads the next one
 * once it is dismissed. The lifecycle callbacks it registers on creation track the current
 * activity. If a show was asked for with no activity in front, the ad shows on the next resume.
 * Loads happen only when both ad switches in DataStore are on and no ad is held or loading. Each
 * request, success and failure is logged to Firebase Analytics.
 */
package com.github.shadowsocks.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.github.shadowsocks.App
import com.github.shadowsocks.preference.DataStore
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.logEvent

/** Loads an app-open ad and shows it over the activity in front. */
class AppOpenManager(private val app: App) : Application.ActivityLifecycleCallbacks {
    private var appOpenAd: AppOpenAd? = null
    private var isLoading = false
    private var currentActivity: Activity? = null
    private var showOnResume = false
    private val firebaseAnalytics = FirebaseAnalytics.getInstance(app)

    init {
        app.registerActivityLifecycleCallbacks(this)
    }

    fun fetchAd() {
        // isLoading blocks a second request until one of the load callbacks clears it.
        if (!DataStore.isAdsEnabled || !DataStore.appopenEnabled || appOpenAd != null || isLoading) return
        isLoading = true
        AppOpenAd.load(app, DataStore.admobAppOpenUnitId, AdRequest.Builder().build(),
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    appOpenAd = ad
                    isLoading = false
                    firebaseAnalytics.logEvent(EventConstants.APP_OPEN_AD_LOAD_SUCCESS) {}
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    isLoading = false
                    firebaseAnalytics.logEvent(EventConstants.APP_OPEN_AD_LOAD_FAILED) {
                        param("error", loadAdError.message)
                    }
                }
            })
        firebaseAnalytics.logEvent(EventConstants.APP_OPEN_AD_REQUEST_SENT) {}
    }

    /** With no activity in front yet (the splash starting the main screen), the ad shows over the next one. */
    fun showAdIfAvailable() {
        // With no ad held, a load starts instead and nothing shows this time.
        val ad = appOpenAd ?: return fetchAd()
        val activity = currentActivity ?: return run { showOnResume = true }
        showOnResume = false
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() = fetchAd()
        }
        // Cleared before show, so the same ad never shows twice and fetchAd is free to load a new
        // one.
        appOpenAd = null
        ad.show(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
        if (showOnResume) showAdIfAvailable()
    }

    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Only the tracked activity clears it, so a late destroy of an older activity leaves the
        // current one in place.
        if (currentActivity === activity) currentActivity = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
