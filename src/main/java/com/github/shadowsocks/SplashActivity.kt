/*
 * Shows an animated intro line, then binds to the VPN service and picks the next step from the
 * service's state. If the service is already connected, it sets up ads from stored settings and
 * opens MasterActivity at once. Otherwise getConfigAndServerList fetches the server list and the
 * remote config on an IO coroutine, replaces the stored profiles, writes the config into
 * DataStore, and switches to the main thread to load ads and open MasterActivity. A failed
 * response or an exception shows a retry button that restarts the whole fetch, and onDestroy
 * releases getConfigJob and the service connection.
 */
package com.github.shadowsocks

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.aradapps.aravpn.R
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.PrivateDatabase
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.network.ApiClient
import com.github.shadowsocks.network.model.ServerProfile
import com.github.shadowsocks.network.response.ConfigResponse
import com.github.shadowsocks.network.response.GenericResponse
import com.github.shadowsocks.network.response.ServerProfileResponse
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.utils.AdsManager
import com.github.shadowsocks.utils.AppOpenManager
import com.github.shadowsocks.utils.EventConstants
import com.github.shadowsocks.widget.TypeWriterListener
import com.github.shadowsocks.widget.TypeWriterView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.iid.FirebaseInstanceId
import java.io.IOException
import java.net.ConnectException
import android.widget.Button
import android.widget.ProgressBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Acts as the ShadowsocksConnection callback, so the service binding started after the intro
 * animation reports back through onServiceConnected and stateChanged.
 */
class SplashActivity : AppCompatActivity(), ShadowsocksConnection.Callback {
    /**
     * Holds the fetch coroutine so onDestroy can cancel it. Each retry overwrites it with the
     * newest job.
     */
    private var getConfigJob: Job? = null

    private var service: IShadowsocksService? = null;

    private var state: BaseService.State? = null;
    private val connection = ShadowsocksConnection(false)

    private lateinit var loadingText: TypeWriterView
    /**
     * These views are not private because the retry click listener and the coroutine's main-thread
     * blocks change their visibility.
     */
    lateinit var loadingProgress: ProgressBar
    lateinit var retryButton: Button

    private var isTypingEnd = false;

    private lateinit var firebaseAnalytics: FirebaseAnalytics
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        loadingText = findViewById(R.id.splash_into_text)
        loadingProgress = findViewById(R.id.splash_loading)
        retryButton = findViewById(R.id.retry_button)

        loadingText.setDelay(35)
        loadingText.withMusic = false
        loadingText.setTypeWriterListener(object : TypeWriterListener {
            override fun onTypingStart(text: String) {

            }

            override fun onCharacterTyped(text: String, position: Int) {

            }

            // The service binding starts only once the intro text has finished typing, so the
            // network flow never begins before the animation ends.
            override fun onTypingEnd(text: String) {
                isTypingEnd = true;
                connection.connect(this@SplashActivity, this@SplashActivity);
            }

        })
        loadingText.animateText("Fast, Unlimited, Secure")

        // A retry reruns the full sequence, server list first and then config, even when only the
        // config request failed.
        retryButton.setOnClickListener {
            it.visibility = View.INVISIBLE
            loadingProgress.visibility = View.VISIBLE
            getConfigAndServerList()
        }
    }

    private fun initAdmob() {
        // The flag is read from DataStore at call time. During a fetch this is the value just
        // received, and on the connected path it is the value stored by an earlier run.
        if (!DataStore.isAdsEnabled) return
        // Initial the Admob
        MobileAds.initialize(this, DataStore.admobAppId);

        // Add the device id if you need to make sure the ads are TestAds
        val configuration = RequestConfiguration.Builder()
            .setTestDeviceIds(
                listOf(
                    "D4EA14B4E6525D5E48508953412A97CD",
                    "8BF521F8FDF60D1E3D8F58B7C55D8F6E"
                )
            )
            .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
            .build()
        MobileAds.setRequestConfiguration(configuration)
    }

    private fun getConfigAndServerList() {
        loadingProgress.visibility = View.VISIBLE
        // The scope is not tied to the activity lifecycle, so the job is kept here for
        // cancellation. Cancellation takes effect at the next suspension point, such as a
        // withContext switch.
        getConfigJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = getServerList()
                // The success event is logged whenever the HTTP call succeeds, even if the body or
                // its server list later turns out to be null.
                if (response.isSuccessful) firebaseAnalytics.logEvent(EventConstants.GET_SERVER_LIST_SUCCESS) {
                    param("user_id", FirebaseInstanceId.getInstance().id)
                }
                if (response.isSuccessful) {
                    // A null body or a null server list skips saving and keeps the stored
                    // profiles, but the config request below still runs.
                    if (response.body() != null) {
                        val serverList = response.body()?.data?.serverList
                        if (serverList != null)
                            saveServerListInDatabase(serverList)
                    }
                    val configResponse = getConfig()
                    if (configResponse.isSuccessful) firebaseAnalytics.logEvent(EventConstants.GET_CONFIG_SUCCESS) {
                        param("user_id", FirebaseInstanceId.getInstance().id)
                    }
                    // Both a failed config call and a successful one with an empty body fall
                    // through to the retry branch.
                    if (configResponse.isSuccessful && configResponse.body() != null) {
                        val config = configResponse.body()?.data?.config
                        if (config != null) {
                            // Config for ads show or disable full screen ads
                            DataStore.isAdsEnabled = config.isAdsEnabled;
                            DataStore.isConnectInterstitialEnabled = config.isConnectInterstitialEnabled
                            DataStore.isDisconnectInterstitialEnabled =
                                config.isDisconnectInterstitialEnabled

                            // Config for banner, app open and native ads show or disable
                            DataStore.bannerEnabled = config.isBannerEnabled;
                            DataStore.nativeEnabled = config.isNativeEnabled;
                            DataStore.appopenEnabled = config.isAppopenEnabled
                            // Config for Admob Ids
                            if (config.admobAppId.isNotEmpty()) {
                                DataStore.admobAppId = config.admobAppId
                                // initAdmob reads DataStore.isAdsEnabled, which was written a few
                                // lines above, so this call follows the new config.
                                initAdmob();
                            }
                            if (config.admobBannerUnitId.isNotEmpty())
                                DataStore.admobBannerUnitId = config.admobBannerUnitId;

                            if (config.admobNativeUnitId.isNotEmpty())
                                DataStore.admobNativeUnitId = config.admobNativeUnitId;

                            if (config.admobConnectInterstitialUnitId.isNotEmpty())
                                DataStore.admobConnectInterstitialUnitId =
                                    config.admobConnectInterstitialUnitId;

                            if (config.admobDisconnectInterstitialUnitId.isNotEmpty())
                                DataStore.admobDisconnectInterstitialUnitId =
                                    config.admobDisconnectInterstitialUnitId;

                            if (config.admobAppOpenUnitId.isNotEmpty())
                                DataStore.admobAppOpenUnitId = config.admobAppOpenUnitId;

                            // URLs
                            if (config.aboutUrl.isNotEmpty())
                                DataStore.aboutUrl = config.aboutUrl

                            if (config.privacyUrl.isNotEmpty())
                                DataStore.privacyUrl = config.privacyUrl

                            // This must run after all the DataStore writes above, so that
                            // AdsManager reads the unit ids that were just received.
                            AdsManager.getInstance(this@SplashActivity).setUnitIdFromDatastore();
                            // The ad managers are created and started on the main thread. This
                            // block runs only when a config object was present.
                            withContext(Dispatchers.Main) {
                                App.appOpenManager =
                                    AppOpenManager(applicationContext as App)
                                App.appOpenManager.fetchAd() // Get Ad on loading screen
                                AdsManager.getInstance(this@SplashActivity).loadNativeAd() // Load a native ad on splash
                                AdsManager.getInstance(this@SplashActivity)
                                    .loadConnectFullScreenAd(); // Load connect screen ad on Splash
                            }
                        }
                        // MasterActivity is opened whenever the config response succeeded with a
                        // body, including when its config field was null.
                        withContext(Dispatchers.Main) {
                            showMainActivity();
                            loadingProgress.visibility = View.INVISIBLE
                            App.appOpenManager.showAdIfAvailable()
                        }
                    } else {
                        // Error in config response
                        withContext(Dispatchers.Main) {
                            loadingProgress.visibility = View.INVISIBLE
                            retryButton.visibility = View.VISIBLE
                        }
                    }

                } else {
                    // Error in response
                    withContext(Dispatchers.Main) {
                        loadingProgress.visibility = View.INVISIBLE
                        retryButton.visibility = View.VISIBLE
                    }

                }

            } catch (e: Exception) {
                // Every caught exception is logged first. A null message is sent as the text
                // "null" because toString is called on the nullable value.
                firebaseAnalytics.logEvent(EventConstants.GET_SERVER_OR_CONFIG_ERROR) {
                    param("user_id", FirebaseInstanceId.getInstance().id)
                    param("error_message", e.message.toString())
                    param("error", e.toString())
                }
                // Network failures get a toast as well as the retry button, while any other
                // exception shows only the retry button.
                if (e is IOException || e is ConnectException) {
                    // Network error
                    withContext(Dispatchers.Main) {
                        retryButton.visibility = View.VISIBLE
                        loadingProgress.visibility = View.INVISIBLE
                        Toast.makeText(
                            this@SplashActivity,
                            "Server Error, Please Check Your Connection",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    // Unexpected error
                    withContext(Dispatchers.Main) {
                        retryButton.visibility = View.VISIBLE
                        loadingProgress.visibility = View.INVISIBLE
                    }
                }
            }
        }
    }

    /**
     * This runs synchronously on the calling IO thread, and the caller catches any exception it
     * throws.
     */
    private fun getServerList(): Response<GenericResponse<ServerProfileResponse>> {
        loadingProgress.visibility = View.VISIBLE
        return ApiClient.getInstance().getServerListSync()

    }

    private fun getConfig(): Response<GenericResponse<ConfigResponse>> {
        return ApiClient.getInstance().getConfig()
    }

    /**
     * finish removes the splash from the back stack, so pressing back in MasterActivity does not
     * return here.
     */
    fun showMainActivity() {
        val intent = Intent(this, MasterActivity::class.java)
        startActivity(intent);
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
        finish()
    }

    override fun onServiceConnected(service: IShadowsocksService) {
        this.service = service;
        if (service !== null) {
            // The service's integer state is used as an index into the enum constants, so it must
            // lie within the range of values(). Otherwise an ArrayIndexOutOfBoundsException is
            // thrown.
            state = BaseService.State.values()[service.state]
            when (state) {
                // When already connected, there is no network fetch. Ads are set up from the
                // DataStore values saved by a previous run.
                BaseService.State.Connected -> {
                    // Init ads and show main activity
                    initAdmob();
                    AdsManager.getInstance(this).setUnitIdFromDatastore();
                    App.appOpenManager =
                        AppOpenManager(applicationContext as App)

                    showMainActivity()
                }
                else -> {
                    // Not connected: fetch the config and server list
                    getConfigAndServerList();
                }
            }

        }
    }

    private fun saveServerListInDatabase(serverList: List<ServerProfile>) {
        // An empty list returns early, which leaves the existing profiles in the database
        // untouched.
        if (serverList.isNullOrEmpty()) return
        val profiles: MutableList<Profile> = ArrayList(serverList.size)
        for (profile in serverList) {
            // Copies only the fields that ServerProfile shares with Profile. Every other Profile
            // field keeps its constructor default.
            val p = Profile(
                name = profile.name,
                host = profile.host,
                remotePort = profile.remotePort,
                password = profile.password,
                method = profile.method,
                flag = profile.flag
            )
            profiles.add(p)
        }
        // The caller does not wait for this separate coroutine, so the config request may start
        // before the insert finishes. Clearing runs before inserting, which makes the new list
        // replace the old one instead of adding to it.
        CoroutineScope(Dispatchers.IO).launch {
            ProfileManager.clear();
            PrivateDatabase.profileDao.insertProfileList(profiles)
        }
    }

    /**
     * Only records the latest state. The decision between the connected path and the fetch path is
     * made once, in onServiceConnected.
     */
    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
        this.state = state;
    }

    override fun onResume() {
        super.onResume()
    }
    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        // Cancel the pending fetch before unbinding, so that no main-thread update targets a
        // destroyed activity at a later suspension point.
        getConfigJob?.cancel()
        connection.disconnect(this)
        super.onDestroy()
    }

}
