/*
 * Shows the screen for an active VPN connection. It runs a chronometer from the stored connect
 * time, shows rx/tx rates through a callback object that other code can invoke, and loads or shows
 * a native ad. Tapping disconnect logs an analytics event and then stops the service, either
 * directly when ads are disabled or after a disconnect interstitial, waiting ten seconds for one
 * to load if none is ready. The click handler, the delayed runnable and onStart share mIsPaused
 * (true between onStop and onStart) and isDisconnecting, which together decide whether the stop
 * happens now or is deferred to onStart. firebaseAnalytics is only assigned in onActivityCreated,
 * so onStop and the click handler depend on that having run first.
 */
package com.github.shadowsocks

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Chronometer
import android.widget.ProgressBar
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.aradapps.aravpn.R
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.utils.AdsManager
import com.github.shadowsocks.utils.AppOpenManager
import com.github.shadowsocks.utils.EventConstants
import com.github.shadowsocks.utils.Util
import com.google.android.ads.nativetemplates.TemplateView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.iid.FirebaseInstanceId

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class ConnectedFragment : Fragment() {
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private var adsHandler: Handler? = null
    private var adsRunnable: Runnable? = null
    /**
     * Set true on each disconnect tap and cleared when the service is stopped or the state cannot
     * stop; onStart reads it to finish a disconnect that was left pending while the fragment was
     * stopped.
     */
    var isDisconnecting: Boolean = false
    private lateinit var disconnectLoading: ProgressBar;
    /**
     * Assigned in onViewCreated; as a lateinit property it throws
     * UninitializedPropertyAccessException if read before then.
     */
    lateinit var trafficUpdateCallback: TrafficUpdateCallback
    lateinit var disconnectButton: Button
    interface TrafficUpdateCallback {
        fun trafficUpdated(profileId: Long, stats: TrafficStats)
    }

    /**
     * Set from the host activity in onAttach and nulled in onDetach; the click handler checks it
     * for null before starting the disconnect flow.
     */
    private var masterActivity: MasterActivity? = null

    var connectedTimer: Chronometer? = null
    private var currentNetworkFlag: TextView? = null
   private var currentNetworkText :TextView?= null
  private   lateinit var downloadRateText  :TextView
  private   lateinit var uploadRateText  :TextView
    private var nativeAdView: TemplateView? = null
    var mIsPaused: Boolean = false
    /**
     * Records the moment the app leaves the foreground on this screen, with elapsed timer text,
     * connection id, server host and flag (empty strings when there is no current profile), and
     * the activity's connection state.
     */
    override fun onStop() {
        super.onStop()
        mIsPaused = true;
        val params = ParametersBuilder()
        val userId = FirebaseInstanceId.getInstance().getId()
        params.param("user_id", userId)
        params.param("connected_time", connectedTimer?.text.toString())
        params.param("connection_uuid", DataStore.connectionId)
        params.param("server_ip", Core.currentProfile?.main?.host ?: "")
        params.param("server_country", Core.currentProfile?.main?.flag ?: "")
        params.param("connection_state", masterActivity?.state.toString())
        firebaseAnalytics.logEvent(EventConstants.APP_GO_TO_BACKGROUND_AFTER_CONNECT_OR_DISCONNECT, params.bundle)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // A host that is not a MasterActivity makes this cast throw ClassCastException.
        masterActivity = activity as MasterActivity?
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_connected, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both interstitials are preloaded when not already available, so one may be ready by the
        // time disconnect is tapped.
        if (!AdsManager.getInstance(view.getContext())
                .isDisconnectInterstitialAvailable()
        ) {
            AdsManager.getInstance(view.getContext()).loadDisconnectFullScreenAd()
        }
        if (!AdsManager.getInstance(view.getContext())
                .isConnectInterstitialAvailable()
        ) {
            AdsManager.getInstance(view.getContext()).loadConnectFullScreenAd()
        }

        disconnectLoading = view.findViewById(R.id.disconnect_loading)
        connectedTimer = view.findViewById(R.id.connected_time)
        // Pinning the locale keeps the timer digits in English; the same text is sent as
        // connected_time in analytics.
        connectedTimer?.setTextLocale(Locale.ENGLISH)
        currentNetworkFlag = view.findViewById(R.id.current_network_country)
        currentNetworkText = view.findViewById(R.id.current_ip_text)
        downloadRateText = view.findViewById(R.id.download_speed_text)
        uploadRateText  = view.findViewById(R.id.upload_speed_text)
        disconnectButton = view.findViewById(R.id.disconnect_button)
        trafficUpdateCallback = object : TrafficUpdateCallback {
            override fun trafficUpdated(profileId: Long, stats: TrafficStats) {
                // Rates are formatted with Util.readableFileSize and written straight into the
                // views.
                downloadRateText.text = Util.readableFileSize(stats.rxRate)
                uploadRateText.text = Util.readableFileSize(stats.txRate)
            }
        }


        // Ticks are ignored while the instance state is saved and the fragment is not being
        // removed.
        connectedTimer?.setOnChronometerTickListener { chronometer ->
            if (isStateSaved && !isRemoving) return@setOnChronometerTickListener;
            connectedTimer=chronometer
        }
        // The elapsedRealtime terms cancel, so the base equals DataStore.connectedTime. For
        // example, with now=100000 and connectedTime=40000, the base is
        // 100000-(100000-40000)=40000 and the timer shows 01:00. Zero means there is no stored
        // time, so counting starts at 00:00.
        if (DataStore.connectedTime != 0L) {
            connectedTimer?.base =
                (SystemClock.elapsedRealtime() - (SystemClock.elapsedRealtime() - DataStore.connectedTime))
        } else {
            connectedTimer?.base = SystemClock.elapsedRealtime() // start from zero
        }
        connectedTimer?.start()
        nativeAdView = view.findViewById(R.id.connected_natived_ad_template)
        // A cached native ad is reused unless it is missing or expired, in which case a new one is
        // loaded into the template. The !! throws if the layout lacks the template view.
        if (AdsManager.getInstance(requireContext()).mNativeAd == null || AdsManager.getInstance(
                requireContext()
            ).isNativeAdExpired()
        ) {
            AdsManager.getInstance(requireContext()).loadNativeAd(nativeAdView!!)
        } else {
            AdsManager.getInstance(requireContext()).showNativeAd(nativeAdView!!)
        }

        disconnectButton.setOnClickListener {
            // The button is disabled first to block repeated taps; only the branch where the state
            // cannot stop enables it again.
            disconnectButton.isClickable = false
            isDisconnecting = true
            val params = ParametersBuilder()
            val userId = FirebaseInstanceId.getInstance().getId()
            params.param("user_id", userId)
            params.param("connected_time", connectedTimer?.text.toString())
            params.param("disconnect_click_time", getCurrentUtcTime())
            params.param("connection_uuid", DataStore.connectionId)
            firebaseAnalytics.logEvent(EventConstants.VPN_DISCONNECT_BUTTON_CLICKED, params.bundle)
            try {
                if (masterActivity != null) {
                    if (DataStore.isAdsEnabled) {
                        if (!AdsManager.getInstance(requireContext()).isConnectInterstitialAvailable()) {
                            AdsManager.getInstance(requireContext()).loadConnectFullScreenAd()
                        }
                        // The ad flow runs only when the current state allows stopping; otherwise
                        // the click only logs the event and the button takes taps again.
                        if (masterActivity!!.state.canStop) {
                            // A ready interstitial is shown at once if the fragment is in the
                            // foreground, and the service stops in the ad's completion callback
                            // only if the fragment is still in the foreground. If the fragment is
                            // paused nothing happens here, isDisconnecting stays true, and onStart
                            // finishes the disconnect.
                            if (AdsManager.getInstance(requireContext()).isDisconnectInterstitialAvailable()) {
                                if (!mIsPaused) {
                                    connectedTimer?.setVisibility(View.INVISIBLE)
                                    AdsManager.getInstance(requireContext()).showDisconnectInterstitial({
                                        if (!mIsPaused) {
                                            disconnectButton.text = "Disconnecting"
                                            isDisconnecting = false
                                            Core.stopService()
                                        }
                                    }, false)
                                }
                            } else {
                                // With no ad ready, a spinner is shown and a load is requested;
                                // the runnable below checks again after 10 * 1000 ms on the main
                                // looper.
                                disconnectLoading.setVisibility(View.VISIBLE);
                                AdsManager.getInstance(requireContext())
                                    .loadDisconnectFullScreenAd()
                                adsHandler = Handler(Looper.getMainLooper())
                                adsRunnable = Runnable {
                                    disconnectLoading.setVisibility(View.INVISIBLE)
                                    // In the foreground after the wait, a loaded ad is shown with
                                    // the stop in its callback; otherwise the back stack is popped
                                    // and the service stops without an ad.
                                    if (!mIsPaused) {
                                        if (AdsManager.getInstance(requireContext()).isDisconnectInterstitialAvailable()) {
                                            AdsManager.getInstance(requireContext())
                                                .showDisconnectInterstitial(
                                                    {
                                                        if (!mIsPaused) {
                                                            connectedTimer?.stop();
                                                            disconnectButton.text = "Disconnecting"
                                                            isDisconnecting = false;
                                                            Core.stopService()
                                                        }
                                                    }, false
                                                )
                                        } else {
                                            masterActivity?.supportFragmentManager?.popBackStack()
                                            disconnectButton.text = "Disconnecting"
                                            connectedTimer?.stop();
                                            isDisconnecting = false;
                                            Core.stopService()
                                        }
                                        connectedTimer?.setVisibility(View.INVISIBLE)
                                    } else {
                                        // When paused with an ad now loaded, isDisconnecting stays
                                        // true and the runnable returns so onStart shows the ad;
                                        // when no ad is loaded, the service stops without one.
                                        if (mIsPaused) {
                                            if (AdsManager.getInstance(requireContext()).isDisconnectInterstitialAvailable()) {
                                                isDisconnecting = true
                                                return@Runnable;
                                            }
                                        }
                                        Core.stopService()
                                    }

                                }
                                adsHandler?.postDelayed(adsRunnable!!, 10 * 1000)

                            }
                        } else {
                            // The state does not allow stopping, so the button takes taps again
                            // and no disconnect is pending.
                            disconnectButton.isClickable = true
                            isDisconnecting = false
                        }
                    } else {
                        // With ads disabled, the back stack is popped only in the foreground,
                        // while the service is stopped in either case.
                        if (!mIsPaused) {
                            masterActivity?.supportFragmentManager?.popBackStack()
                        }
                        Core.stopService()
                    }

                }
            } catch (e: Exception) {

            }
        }
    }

    /**
     * Hides the navigation icon and drawer indicator and locks the drawer closed, so the drawer
     * cannot be opened from this screen.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (requireActivity() as MasterActivity).toolbar.navigationIcon = null
        (requireActivity() as MasterActivity).actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
        (requireActivity() as MasterActivity).supportActionBar?.setDisplayHomeAsUpEnabled(false);
        (requireActivity() as MasterActivity).drawer.setDrawerLockMode(
            DrawerLayout.LOCK_MODE_LOCKED_CLOSED
        )
        firebaseAnalytics= FirebaseAnalytics.getInstance(requireActivity())
        // One AppOpenManager is created per process when the App flag shows none exists; fetchAd
        // is called each time this runs.
        if (!App.isAppOpenManagerInitialized) {
            App.appOpenManager = AppOpenManager(
                requireActivity().getApplicationContext() as App
            )
        }
        App.appOpenManager.fetchAd()
        if (!AdsManager.getInstance(requireContext()).isDisconnectInterstitialAvailable()) {
            AdsManager.getInstance(requireContext()).loadDisconnectFullScreenAd()
        }
        if (!AdsManager.getInstance(requireContext()).isConnectInterstitialAvailable()) {
            AdsManager.getInstance(requireContext()).loadConnectFullScreenAd()
        }
        // Ad availability is rechecked two seconds later, if the fragment is still attached, to
        // retry any load that had not succeeded yet.
        Handler(Looper.getMainLooper()).postDelayed(Runnable {
            if (!isAdded) return@Runnable
            if (!AdsManager.getInstance(requireContext()).isDisconnectInterstitialAvailable()) {
                AdsManager.getInstance(requireContext()).loadDisconnectFullScreenAd()
            }
            if (!AdsManager.getInstance(requireContext()).isConnectInterstitialAvailable()) {
                AdsManager.getInstance(requireContext()).loadConnectFullScreenAd()
            }
        }, 2000)
    }

    override fun onStart() {
        super.onStart()
        // mIsPaused is cleared before the pending-disconnect check. The interstitial callback
        // below stops the service without checking it.
        mIsPaused = false;
        // isDisconnecting set while the fragment was stopped resumes the pending disconnect here,
        // with the interstitial if one is ready and directly otherwise; the pending ten-second
        // check is dropped, since this finishes the disconnect.
        if (isDisconnecting) {
            adsRunnable?.let { adsHandler?.removeCallbacks(it) }
            if (AdsManager.getInstance(requireContext()).isDisconnectInterstitialAvailable()) {
                AdsManager.getInstance(requireContext()).showDisconnectInterstitial({
                    isDisconnecting = false;
                    disconnectButton.text = "Disconnecting"
                    Core.stopService()
                })
            } else {
                isDisconnecting = false;
                disconnectButton.text = "Disconnecting"
                Core.stopService()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Stops the timer and cancels the pending ten-second runnable so it cannot touch views that no
     * longer exist. adsRunnable is assigned together with adsHandler, so the !! holds whenever the
     * handler is non-null.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        connectedTimer?.stop();
        if (adsHandler !=null) {
            adsHandler?.removeCallbacks(adsRunnable!!)
        }
        // Clearing the reference makes the stop in onDestroy a no-op once the view is gone.
        connectedTimer=null
    }
    /**
     * Repeats the cancellation for a destroy without a prior onDestroyView.
     */
    override fun onDestroy() {
        super.onDestroy()
        connectedTimer?.stop();
        if (adsHandler !=null) {
            adsHandler?.removeCallbacks(adsRunnable!!)
        }
    }

    override fun onDetach() {
        super.onDetach()
        masterActivity = null
    }

    /**
     * Builds a new formatter on each call; the UTC time zone makes the literal 'Z' suffix
     * accurate, and Locale.US keeps the digits ASCII.
     */
    private fun getCurrentUtcTime(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }
}
