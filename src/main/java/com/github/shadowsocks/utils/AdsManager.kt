/*
 * Loads, caches and shows AdMob banner, native and interstitial ads through a shared singleton,
 * and logs each request and outcome to Firebase Analytics. Most of these events also carry the
 * current profile's server name and host, or empty strings when there is no profile. getInstance
 * must run first, because it sets the lateinit context and analytics object that the load and show
 * methods read. Interstitials use two slots: a load method fills connectInterstitialAd or
 * disconnectInterstitialAd, and the matching show method plays and clears it. Dismissing a connect
 * ad preloads a disconnect ad, and dismissing a disconnect ad preloads a connect ad when withDelay
 * is set. Every load method returns at once while DataStore.isAdsEnabled is false.
 */
package com.github.shadowsocks.utils

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.util.DisplayMetrics
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.github.shadowsocks.Core
import com.github.shadowsocks.preference.DataStore
import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.logEvent
import timber.log.Timber
import java.util.Date

/**
 * Instances hold only the loaded ads and the native load time. The unit ids, loading flags,
 * context and analytics live in the companion, so every instance shares them.
 */
class AdsManager() {

    // Companion object for the AdsManager class
    companion object {

        val TAG: String = AdsManager::class.java.simpleName

        /**
         * Both show methods cast this context to AppCompatActivity. They can only show an ad when
         * the latest getInstance call passed such an activity.
         */
        lateinit var mContext: Context

        /**
         * Assigned only on the first getInstance call. As a lateinit property, reading it earlier
         * throws UninitializedPropertyAccessException, so every path that logs an event needs
         * getInstance to have run.
         */
        lateinit var firebaseAnalytics: FirebaseAnalytics

        /**
         * Each flag is true from the moment a request is sent until its load callback reports
         * success or failure. While it is true, the matching load method returns without sending a
         * second request. A failed show also resets it.
         */
        var isConnectInterstitialAdLoading: Boolean = false
        var isDisconnectInterstitialAdLoading: Boolean = false

        private var instance: AdsManager? = null
        /**
         * Default unit ids, used until setUnitIdFromDatastore replaces them with non-empty stored
         * values. Because they sit in the companion, a replacement applies to every later load.
         */
        private var nativeUnitId = "ca-app-pub-3940256099942544/2247696110"
        private var nativeVideoUnitId = "ca-app-pub-3940256099942544/1033173712"
        private var connectInterstitialUnitId = "ca-app-pub-3940256099942544/1033173712"
        private var disconnectInterstitialUnitId = "ca-app-pub-3940256099942544/1033173712"
        private var bannerUnitId = "ca-app-pub-3940256099942544/6300978111"

        fun getInstance(context: Context): AdsManager {
            // Only the first call creates the instance and stores analytics. Every call stores its
            // context, so the show methods use the activity that asked last.
            return (instance ?: synchronized(AdsManager::class.java) {
                AdsManager().also {
                    instance = it
                    firebaseAnalytics = FirebaseAnalytics.getInstance(context)
                }
            }).also { mContext = context }
        }
    }

    /**
     * Wall-clock milliseconds at which the cached native ad arrived, or 0 until the first one
     * loads. isNativeAdExpired measures age from this value.
     */
    private var nativeAdLoadTime: Long = 0

    /**
     * Each field holds the latest loaded ad until it is shown. The show callbacks set the
     * interstitial fields back to null, and a newer successful load replaces an ad that was never
     * shown.
     */
    var mNativeAd: UnifiedNativeAd? = null
    var connectInterstitialAd: InterstitialAd? = null
    var disconnectInterstitialAd: InterstitialAd? = null


    /**
     * adView must be attached to a parent view, since the adaptive width is read from that parent
     * and a null parent makes the cast throw. The listener only logs analytics, and a failed load
     * is not retried.
     */
    fun loadBannerAds(activity: Activity, adView: AdView) {
        if (!DataStore.isAdsEnabled) return

        adView.adUnitId = bannerUnitId

        val adaptiveSize = getAdaptiveBannerSize(activity, adView.parent as View)
        adView.setAdSize(adaptiveSize)

        val adRequest = AdRequest.Builder().build()
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                firebaseAnalytics.logEvent(EventConstants.BANNER_AD_LOAD_SUCCESS) {
                    param("server_country", Core.currentProfile?.main?.formattedName.orEmpty())
                    param("server_ip", Core.currentProfile?.main?.host.orEmpty())
                }
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                firebaseAnalytics.logEvent(EventConstants.BANNER_AD_LOAD_FAILED) {
                    param("error", adError.message)
                    param("server_country", Core.currentProfile?.main?.formattedName.orEmpty())
                    param("server_ip", Core.currentProfile?.main?.host.orEmpty())
                }
            }

            override fun onAdOpened() {}

            override fun onAdClicked() {}

            override fun onAdClosed() {}
        }

        adView.loadAd(adRequest)

        // Logged as soon as loadAd returns, so this event marks that the request was sent. The
        // outcome arrives later through the listener.
        firebaseAnalytics.logEvent(EventConstants.BANNER_AD_REQUEST_SENT) {}
    }

    fun loadConnectFullScreenAd() {
        // Both the global ads switch and the connect-specific switch must be on for a request to
        // go out.
        if (DataStore.isAdsEnabled && DataStore.isConnectInterstitialEnabled) {
            if (isConnectInterstitialAdLoading.not()) {
                val adRequest = AdManagerAdRequest.Builder().build()

                // Preload an interstitial ad.
                InterstitialAd.load(mContext.applicationContext, connectInterstitialUnitId, adRequest, object :
                    InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        // From here on, isConnectInterstitialAvailable returns true and
                        // showConnectInterstitial has an ad to play.
                        connectInterstitialAd = interstitialAd
                        isConnectInterstitialAdLoading = false

                        firebaseAnalytics.logEvent(EventConstants.CONNECT_FULL_AD_LOAD_SUCCESS) {
                            param("server_country", Core.currentProfile?.main?.formattedName.orEmpty())
                            param("server_ip", Core.currentProfile?.main?.host.orEmpty())
                        }
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        isConnectInterstitialAdLoading = false
                        firebaseAnalytics.logEvent(EventConstants.CONNECT_FULL_AD_LOAD_FAILED) {
                            // The error text joins the domain, code and message into one string,
                            // in the form "domain: …, code: …, message: …".
                            param(
                                "error",
                                "domain: ${adError.domain}, code: ${adError.code}, " +
                                        "message: ${adError.message}"
                            )
                            param("server_country", Core.currentProfile?.main?.formattedName.orEmpty())
                            param("server_ip", Core.currentProfile?.main?.host.orEmpty())
                        }
                    }
                })
                // Set right after the request is issued, and cleared by either callback, so a
                // second call while this load is pending sends nothing.
                isConnectInterstitialAdLoading = true

                firebaseAnalytics.logEvent(EventConstants.CONNECT_FULL_AD_REQUEST_SENT) {
                    param("server_country", Core.currentProfile?.main?.formattedName.orEmpty())
                    param("server_ip", Core.currentProfile?.main?.host.orEmpty())
                }
            }
        }
    }

    fun loadDisconnectFullScreenAd() {
        if (DataStore.isAdsEnabled && DataStore.isDisconnectInterstitialEnabled) {
            if (isDisconnectInterstitialAdLoading.not()) {
                val adRequest = AdManagerAdRequest.Builder().build()

                // Preload an interstitial ad.
                InterstitialAd.load(mContext.applicationContext, disconnectInterstitialUnitId, adRequest, object :
                    InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        disconnectInterstitialAd = interstitialAd
                        isDisconnectInterstitialAdLoading = false

                        firebaseAnalytics.logEvent(EventConstants.DISCONNECT_FULL_AD_LOAD_SUCCESS) {
                            param("server_country", Core.currentProfile?.main?.formattedName.orEmpty())
                            param("server_ip", Core.currentProfile?.main?.host.orEmpty())
                        }
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        isDisconnectInterstitialAdLoading = false
                        firebaseAnalytics.logEvent(EventConstants.DISCONNECT_FULL_AD_LOAD_FAILED) {
                            param(
                                "error",
                                "domain: ${adError.domain}, code: ${adError.code}, " +
                                        "message: ${adError.message}"
                            )
                            param("server_country", Core.currentProfile?.main?.formattedName.orEmpty())
                            param("server_ip", Core.currentProfile?.main?.host.orEmpty())
                        }
                    }
                })
                // Same guard as the connect slot: set after the request is issued, cleared by the
                // load callbacks or by a failed show.
                isDisconnectInterstitialAdLoading = true

                firebaseAnalytics.logEvent(EventConstants.DISCONNECT_FULL_AD_REQUEST_SENT) {
                    param("server_country", Core.currentProfile?.main?.formattedName.orEmpty())
                    param("server_ip", Core.currentProfile?.main?.host.orEmpty())
                }
            }
        }
    }

    /**
     * When templateView is given, the ad is shown in it as soon as it arrives. Otherwise it is
     * only cached in mNativeAd for a later showNativeAd call. The loader uses mContext, the
     * context from the latest getInstance call.
     */
    fun loadNativeAd(templateView: TemplateView? = null) {
        if (!DataStore.isAdsEnabled) return

        val builder = AdLoader.Builder(mContext, nativeUnitId)

        builder.forUnifiedNativeAd { unifiedNativeAd ->
            mNativeAd = unifiedNativeAd
            // This timestamp starts the 10-minute window that isNativeAdExpired checks.
            nativeAdLoadTime = Date().time
            templateView?.run {
                showNativeAd(this)
            }
        }

        val adLoader = builder.withAdListener(object : AdListener() {
            override fun onAdClicked() {
                super.onAdClicked()
                Timber.d("loadNativeAdonAdClicked")
            }

            override fun onAdClosed() {
                super.onAdClosed()
                Timber.d("loadNativeAdonAdClosed")
            }

            // The Int overload only writes a local log line; the failure event for analytics comes
            // from the LoadAdError overload below.
            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                Timber.d("loadNativeAdonAdFailedToLoad error: $errorCode")
            }

            override fun onAdImpression() {
                super.onAdImpression()
                Timber.d("loadNativeAdonAdImpression")
            }

            // Apart from load success and failure, this is the only listener event that is sent to
            // analytics.
            override fun onAdLeftApplication() {
                super.onAdLeftApplication()
                firebaseAnalytics.logEvent(EventConstants.NATIVE_AD_LEFT_APPLICATION) {}
            }

            override fun onAdFailedToLoad(adError: LoadAdError?) {
                super.onAdFailedToLoad(adError)
                Timber.d("loadNativeAdonAdFailedToLoad")
                firebaseAnalytics.logEvent(EventConstants.NATIVE_AD_LOAD_FAILED) {
                    param("error", adError?.message.orEmpty())
                    param("server_country", Core.currentProfile?.main?.formattedName.orEmpty())
                    param("server_ip", Core.currentProfile?.main?.host.orEmpty())
                }
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                Timber.d("loadNativeAdonAdLoaded")
                firebaseAnalytics.logEvent(EventConstants.NATIVE_AD_LOAD_SUCCESS) {}
            }

            override fun onAdOpened() {
                super.onAdOpened()
                Timber.d("loadNativeAdonAdOpened")
            }
        }).build()
        adLoader.loadAd(AdRequest.Builder().build())

        firebaseAnalytics.logEvent(EventConstants.NATIVE_AD_REQUEST_SENT) {}
    }

    /**
     * An empty stored value leaves the current id in place, so an unset preference keeps the
     * default. Only loads started after this call use the new ids, and nativeVideoUnitId is never
     * replaced.
     */
    fun setUnitIdFromDatastore() {
        if (DataStore.admobNativeUnitId.isNotEmpty())
            nativeUnitId = DataStore.admobNativeUnitId

        if (DataStore.admobBannerUnitId.isNotEmpty())
            bannerUnitId = DataStore.admobBannerUnitId

        if (DataStore.admobConnectInterstitialUnitId.isNotEmpty())
            connectInterstitialUnitId = DataStore.admobConnectInterstitialUnitId

        if (DataStore.admobDisconnectInterstitialUnitId.isNotEmpty())
            disconnectInterstitialUnitId = DataStore.admobDisconnectInterstitialUnitId
    }

    /**
     * Applies a style with no main background color, binds whatever mNativeAd holds right now, and
     * makes the view visible if it was hidden. It returns before touching the view when ads are
     * disabled.
     */
    fun showNativeAd(templateView: TemplateView) {
        if (!DataStore.isAdsEnabled) return

        val styles = NativeTemplateStyle.Builder().withMainBackgroundColor(null).build()
        templateView.setStyles(styles)
        templateView.setNativeAd(mNativeAd)
        if (templateView.visibility != View.VISIBLE) {
            templateView.visibility = View.VISIBLE
        }
    }

    /**
     * Does nothing when no connect ad is loaded, so action is not invoked in that case; otherwise
     * action runs when the ad is dismissed or fails to show. After the ad is dismissed, the
     * disconnect ad is preloaded, either at once or 2500 ms later when withDelay is set.
     */
    fun showConnectInterstitial(
        action: (() -> Unit)? = null,
        withDelay: Boolean = false
    ) {

        // The callback is bound to the loaded ad before show is called, so this call's action and
        // withDelay decide what happens after this showing.
        connectInterstitialAd?.apply {
            fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    action?.invoke()

                    // Don't forget to set the ad reference to null so you
                    // don't show the ad a second time.
                    connectInterstitialAd = null
                    if (withDelay) {
                        // With withDelay, the preload is posted to mContext's main looper and runs
                        // 2500 ms after dismissal. Without it, the disconnect request is sent at
                        // once from inside the callback.
                        Handler(mContext.mainLooper).postDelayed({ loadDisconnectFullScreenAd() }, 2500)
                    } else loadDisconnectFullScreenAd()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    // Clearing the loading flag lets the next loadConnectFullScreenAd send a
                    // request. The ad that failed stays in connectInterstitialAd, because only the
                    // showed and dismissed callbacks set it to null.
                    isConnectInterstitialAdLoading = false
                    action?.invoke()

                    firebaseAnalytics.logEvent(EventConstants.CONNECT_FULL_AD_FAILED_TO_SHOW) {}
                }

                override fun onAdShowedFullScreenContent() {
                    // Clearing the field as the ad appears makes isConnectInterstitialAvailable
                    // false for the whole time the ad is on screen.
                    connectInterstitialAd = null
                }
            }
            connectInterstitialAd?.show(mContext as AppCompatActivity)
        }
    }

    /**
     * Does nothing when no disconnect ad is loaded. Action runs once, when the ad is dismissed or
     * fails to show.
     */
    fun showDisconnectInterstitial(
        action: (() -> Unit)? = null,
        withDelay: Boolean = false
    ) {
        disconnectInterstitialAd?.apply {
            fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Called when ad is dismissed.
                    // Set the ad reference to null so you don't show the ad a second time.
                    action?.invoke()

                    disconnectInterstitialAd = null

                    // With withDelay, the connect ad is preloaded 2500 ms after dismissal, on the
                    // main looper of mContext.
                    Handler(mContext.mainLooper).apply {
                        if (withDelay) {
                            postDelayed({ loadConnectFullScreenAd() }, 2500)
                        } else {
                            postDelayed({

                            }, 700)
                        }
                    }
                }

                // Clears the disconnect loading flag so a new request can be sent. It still runs
                // action, so the caller's flow goes on even though the ad never appeared.
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    // Called when ad fails to show.
                    isDisconnectInterstitialAdLoading = false
                    action?.invoke()

                    firebaseAnalytics.logEvent(EventConstants.DISCONNECT_FULL_AD_FAILED_TO_SHOW) {}
                }

                override fun onAdShowedFullScreenContent() {
                    disconnectInterstitialAd = null
                }
            }
            disconnectInterstitialAd?.show(mContext as AppCompatActivity)
        }
    }

    /**
     * Both checks are true from a successful load until the ad starts showing.
     */
    fun isConnectInterstitialAvailable() = connectInterstitialAd != null

    fun isDisconnectInterstitialAvailable() = disconnectInterstitialAd != null

    /**
     * Converts the parent's width from pixels to dp, because the adaptive size takes its width in
     * dp. For example, a parent 1080 px wide at density 2.75 gives 392.7, which toInt truncates to
     * 392. A parent that has not been laid out reports a width of 0, so the full display width is
     * used instead.
     */
    private fun getAdaptiveBannerSize(activity: Activity, view: View): AdSize {
        val display = activity.windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density

        var adViewWidthPixels = view.width.toFloat()

        // If the ad hasn't been laid out, default to the full screen width
        if (adViewWidthPixels == 0f) {
            adViewWidthPixels = outMetrics.widthPixels.toFloat()
        }

        val adWidth = (adViewWidthPixels / density).toInt()

        // Get adaptive ad size and return for setting on the ad view
        return AdSize.getPortraitAnchoredAdaptiveBannerAdSize(activity, adWidth)
    }

    /**
     * Example with minutes = 10: the limit is 600000 ms. A load 9 minutes ago gives a diff of
     * 540000, so the result is true; a load 11 minutes ago gives 660000, so the result is false.
     * While nativeAdLoadTime is still 0, the diff is the whole epoch time and the result is false.
     */
    private fun wasLoadTimeLessThanNMinutesAgo(minutes: Long): Boolean {
        val now = Date().time
        val diff: Long = now - nativeAdLoadTime
        return diff < (60000 * minutes)
    }

    /**
     * Returns false whenever no native ad is cached, even though the load time is then 0. It
     * returns true once the cached ad is 10 minutes old or older.
     */
    fun isNativeAdExpired(): Boolean = mNativeAd != null && !wasLoadTimeLessThanNMinutesAgo(10)
}
