/*
 * Hosts the VPN client's main screen: it binds to the background service through
 * ShadowsocksConnection, turns each reported service state into a fragment swap, and logs
 * connection events to Firebase Analytics. Every state change goes through changeState, which
 * stores the state, calls syncUiState to swap between ConnectFragment and ConnectedFragment, and
 * then notifies the static stateListener. When the service reaches Connected, the HttpsTest view
 * model is started, and its status LiveData feeds logConnectionStatus. The navigation drawer and
 * the toolbar indicator follow whichever fragment is on top, using a back-stack listener. The
 * observer, the analytics instance and the service binding are all set up in onCreate and released
 * in onDestroy.
 */
package com.github.shadowsocks

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.RemoteException
import android.os.SystemClock
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.activity.viewModels
import androidx.annotation.RequiresApi
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.aradapps.aravpn.R
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.net.HttpsTest
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.utils.AdsManager
import com.github.shadowsocks.utils.EventConstants
import com.github.shadowsocks.utils.StartService
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.ktx.Firebase

import java.io.File
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import okhttp3.Cache
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

import timber.log.Timber

class MasterActivity : AppCompatActivity(), ShadowsocksConnection.Callback,
    NavigationView.OnNavigationItemSelectedListener,ServerSelectListener {

    lateinit var toolbar: Toolbar
    private lateinit var navigation: NavigationView
    internal lateinit var drawer: DrawerLayout
    lateinit var actionBarDrawerToggle: ActionBarDrawerToggle
    lateinit var snackbar: CoordinatorLayout
        private set
    /**
     * Starts as Idle and is written only by changeState, so it always holds the last state the
     * service reported or the binding implied.
     */
    var state = BaseService.State.Idle
        private set
    /**
     * Holds the ConnectedFragment instance created in syncUiState, so that trafficUpdated can
     * forward statistics to the screen actually shown.
     */
    private var connectedFragment: ConnectedFragment? = null
    private val connection = ShadowsocksConnection(true)
    /**
     * Obtained through viewModels, so the same tester and its status LiveData survive
     * configuration changes of this activity.
     */
    private val tester: HttpsTest by viewModels()
    /**
     * Launcher for the StartService contract; its callback shows a short toast when the contract
     * reports true.
     */
    private val connect = registerForActivityResult(StartService()) { if (it) {
        Toast.makeText(
            applicationContext,
            "vpn permission denied",
            Toast.LENGTH_SHORT
        ).show()
    }
    }



    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Shared HTTP response cache in the app cache directory, sized at 10L * 1024 * 1024 =
     * 10,485,760 bytes (10 MiB).
     */
    private val appCache = Cache(File(Core.app.cacheDir, "okhttpcache"), 10L * 1024 * 1024)
    private val bootstrapClient = OkHttpClient.Builder()
        .cache(appCache)
        .build()

    /**
     * Resolves names with DNS over HTTPS against the public Google resolver; the bootstrap
     * addresses let OkHttp reach the resolver host itself without falling back to system DNS.
     */
    private val dns: DnsOverHttps = DnsOverHttps.Builder().client(bootstrapClient)
        .url("https://dns.google/dns-query".toHttpUrl())
        .bootstrapDnsHosts(
            InetAddress.getByName("8.8.4.4"),
            InetAddress.getByName("8.8.8.8")
        )
        .build()


    /**
     * Derived from bootstrapClient, so it shares the same cache and connection settings, and only
     * swaps in the DoH resolver.
     */
    private val client: OkHttpClient = bootstrapClient.newBuilder()
        .dns(dns) // DNS over HTTPS
        .build()

    /**
     * Passed as both callbacks of the tester status, so one method handles every status type. The
     * parameter block runs only when Core.currentProfile is non-null; otherwise the event is still
     * logged, but without parameters. Each branch records a UTC timestamp and the current
     * DataStore.connectionId, so the events of one connection can be grouped.
     */
    fun logConnectionStatus(status: CharSequence, statusType: HttpsTest.Status){

        when(statusType){

            is HttpsTest.Status.Testing -> {
                firebaseAnalytics.logEvent(EventConstants.VPN_CONNECTION_TESTING) {
                    Core.currentProfile?.let { profile ->
                        param("user_id", FirebaseInstanceId.getInstance().id)
                        param("server_ip", profile.main.host)
                        param("country", profile.main.flag)
                        param("status", status.toString())
                        param("testing_time", getCurrentUtcTime())
                        param("connection_uuid", DataStore.connectionId)
                    }
                }
            }
            is HttpsTest.Status.Error ->{
                firebaseAnalytics.logEvent(EventConstants.VPN_CONNECT_FAIL) {
                    Core.currentProfile?.let { profile ->
                        param("user_id", FirebaseInstanceId.getInstance().id)
                        param("server_ip", profile.main.host)
                        param("country", profile.main.flag)
                        param("server_name", Core.currentProfile?.main?.formattedName ?: "")
                        param("error", status.toString())

                        param("error_time", getCurrentUtcTime())
                        param("connection_uuid", DataStore.connectionId)
                    }
                }
            }
            is HttpsTest.Status.Success ->{
                firebaseAnalytics.logEvent(EventConstants.VPN_CONNECTED_SUCCESS) {
                    Core.currentProfile?.let { profile ->
                        param("user_id", FirebaseInstanceId.getInstance().id)
                        param("server_ip", profile.main.host)
                        param("country", profile.main.flag)
                        param("server_name", Core.currentProfile?.main?.formattedName ?: "")
                        param("status", status.toString())

                        param("success_connect_time", getCurrentUtcTime())
                        param("connection_uuid", DataStore.connectionId)
                    }
                }
            }
        }
    }


    /**
     * A tap on the already-checked item only closes the drawer. Only the about item is handled;
     * any other id returns false, so the selection is not shown as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        if (item.isChecked)
        {
            drawer.closeDrawers()
        }
        else
        {
            when (item.itemId) {



                R.id.about -> {
                    Firebase.analytics.logEvent("about") {}
                    item.isChecked = true
                }
                else -> return false
            }
        }

        return true
    }
    /**
     * Logs the service message, routes the state through changeState with its error message (so a
     * non-null msg produces a toast), and then records the new state name against the current
     * connection id.
     */
    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
        Timber.i("service_message: $msg")
        changeState(state, msg, true)
        firebaseAnalytics.logEvent(EventConstants.VPN_CONNECTION_STATE_CHANGED) {
            param("user_id", FirebaseInstanceId.getInstance().id)
            param("new_state", state.name)
            param("connection_uuid", DataStore.connectionId)
        }
    }


    /**
     * Builds a long snackbar anchored to the coordinator layout; the caller must show it, and the
     * snackbar property must already be set.
     */
    fun snackbar(text: CharSequence = ""): Snackbar {

        return Snackbar.make(snackbar, text, Snackbar.LENGTH_LONG)
    }


    /**
     * Analytics and the status observer are set up before any service callback can arrive, because
     * the binding is started only at the end. The back-stack listener is installed before the
     * first fragment is added, and the ConnectFragment added here becomes the root that
     * displayFragment keeps off the back stack.
     */
    @SuppressLint("CheckResult")
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    override fun onCreate(savedInstanceState: Bundle?) {


        if (intent.extras != null) {
            if (intent.extras!!.getBoolean("fromNotification")) {
                Toast.makeText(this, "open from notification", Toast.LENGTH_SHORT).show()

            }
        }

        bootstrapClient.newBuilder()
            .dns(dns)
            .build()



        firebaseAnalytics = FirebaseAnalytics.getInstance(this)


        // Both the success and the failure branch of retrieve log through logConnectionStatus; the
        // observer is tied to this activity's lifecycle.
        tester.status.observe(this) { it.retrieve(::logConnectionStatus, ::logConnectionStatus) }


        // The ad unit id is set from stored settings before super.onCreate, so the full-screen ad
        // loaded after setContentView uses it.
        AdsManager.getInstance(this).setUnitIdFromDatastore()

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        AdsManager.getInstance(this).loadConnectFullScreenAd()



        toolbar = findViewById(R.id.toolbar)


        navigation = findViewById(R.id.navigation)
        drawer = findViewById(R.id.drawerLayout)
        actionBarDrawerToggle = ActionBarDrawerToggle(
            this,
            drawer,
            toolbar,
            R.string.open_drawer,
            R.string.close_drawer
        )


        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        actionBarDrawerToggle.setHomeAsUpIndicator(R.drawable.baseline_arrow_back_white_24dp)
        initBackStackChangeListener()
        navigation.setNavigationItemSelectedListener(this)
        displayFragment(ConnectFragment())

        drawer.addDrawerListener(actionBarDrawerToggle)
        drawer.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
            override fun onDrawerOpened(drawerView: View) {}
            override fun onDrawerClosed(drawerView: View) {}
            override fun onDrawerStateChanged(newState: Int) {}
        })
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        drawer.closeDrawers()
        actionBarDrawerToggle.syncState()
        connection.connect(this, this)


    }

    /**
     * When the service is stopped or stopping on return to the foreground, a ConnectedFragment
     * still shown is popped and the service is told to stop, so the screen goes back to the
     * connect view.
     */
    override fun onStart() {
        super.onStart()
        val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_holder)
        if (currentFragment != null && (state == BaseService.State.Stopped || state == BaseService.State.Stopping)
        ) {
            if (currentFragment is ConnectedFragment && currentFragment.isAdded)
                supportFragmentManager.popBackStack()
            Core.stopService()
        }
    }

    /**
     * The tester observer and the service binding are released, and any native ad held by
     * AdsManager is destroyed and cleared.
     */
    override fun onDestroy() {
        super.onDestroy()
        tester.status.removeObservers(this)
        connection.disconnect(this)
        if (AdsManager.getInstance(this).mNativeAd != null) {
            AdsManager.getInstance(this).mNativeAd?.destroy()
            AdsManager.getInstance(this).mNativeAd = null
        }
    }

    /**
     * Statistics are dropped while stopping, and forwarded only when the connected fragment is
     * visible and not being removed, so a fragment on its way out never receives them.
     */
    override fun trafficUpdated(profileId: Long, stats: TrafficStats) {

        if (state == BaseService.State.Stopping) return
        connectedFragment?.let { it ->
            if (it.isVisible && !it.isRemoving) {
                it.trafficUpdateCallback.trafficUpdated(profileId,stats)
            }
        }

    }

    /**
     * The service's integer state is used as an index into State.values(), so it must match the
     * enum order; a RemoteException while reading it falls back to Idle.
     */
    override fun onServiceConnected(service: IShadowsocksService) = changeState(
        try {
            BaseService.State.values()[service.state]
        } catch (_: RemoteException) {
            BaseService.State.Idle
        }
    )

    override fun onServiceDisconnected() = changeState(BaseService.State.Idle)

    /**
     * When the service process dies, the binding is torn down and made again, so the stateChanged
     * and trafficUpdated callbacks resume.
     */
    override fun onBinderDied() {
        connection.disconnect(this)
        connection.connect(this, this)
    }

    /**
     * The order matters: the state is stored before syncUiState reads it, and stateListener runs
     * last, so listeners see the UI already updated. A Stopped state also clears connectionId, so
     * later analytics events start without the old id.
     */
    private fun changeState(state: BaseService.State, msg: String? = null, animate: Boolean = false) {
        if (msg != null) {
            Toast.makeText(this, getString(R.string.vpn_error, msg), Toast.LENGTH_SHORT).show()
        }

        this.state = state
        if (state== BaseService.State.Stopped){
            DataStore.connectionId =""
        }
        syncUiState()
        stateListener?.invoke(state)

    }

    /**
     * Fragments are added on top of each other, not replaced. ConnectFragment stays out of the
     * back stack as the root, while every other fragment is pushed under its class name, which
     * also serves as the tag that onServerSelect searches for. commitAllowingStateLoss lets
     * service callbacks swap screens even after the state has been saved.
     */
    fun displayFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()

        if (fragment is ProfilesFragment) {
            transaction.setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right
            )
        }

        transaction.add(R.id.fragment_holder, fragment, fragment.javaClass.name)
        if (fragment !is ConnectFragment) transaction.addToBackStack(fragment.javaClass.name)

        transaction.commitAllowingStateLoss()
        // The check keeps a call made before the drawer is assigned from throwing
        // UninitializedPropertyAccessException.
        if (this::drawer.isInitialized)
            drawer.closeDrawers()
    }

    public override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        actionBarDrawerToggle.syncState()
    }


    /**
     * On the root screens (an empty back stack, ConnectFragment or ConnectedFragment) the task is
     * moved to the background instead of the activity finishing; deeper screens pop one entry.
     */
    override fun onBackPressed() {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_holder)
        if (supportFragmentManager.backStackEntryCount == 0 ||
            currentFragment is ConnectFragment || currentFragment is ConnectedFragment
        ) {
            moveTaskToBack(true)
        } else {
            supportFragmentManager.popBackStack()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            drawer.openDrawer(GravityCompat.START)
            return true
        }
        return super.onOptionsItemSelected(item)
    }



    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

    }

    /**
     * Finds the connect screen by the class-name tag set in displayFragment and passes on the
     * chosen server, with a missing flag given as an empty string.
     */
    override fun onServerSelect(serverName: String, flag: String?) {
        val fragment = supportFragmentManager.findFragmentByTag(ConnectFragment::class.java.name)
        if (fragment != null) {
            (fragment as ConnectFragment).setSelectedServer(serverName, flag ?: "")
        }
    }



    /**
     * Whenever the back stack changes, ProfilesFragment locks the drawer closed and shows an up
     * arrow that acts as back. ConnectedFragment leaves the toolbar as it is, and any other
     * fragment restores the unlocked drawer and its hamburger indicator.
     */
    private fun initBackStackChangeListener() {
        supportFragmentManager.addOnBackStackChangedListener {
            val fragment = supportFragmentManager.findFragmentById(R.id.fragment_holder)
            if (fragment is ProfilesFragment) {
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                actionBarDrawerToggle.isDrawerIndicatorEnabled = false
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                actionBarDrawerToggle.setToolbarNavigationClickListener { onBackPressed() }
            } else if (fragment !is ConnectedFragment) {
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                actionBarDrawerToggle.isDrawerIndicatorEnabled = true
                supportActionBar?.setDisplayHomeAsUpEnabled(false)

                // restore the drawer toggle indicator
                actionBarDrawerToggle.syncState()
            }
        }
    }

    /**
     * Chooses the screen by state. Connected records the start time only when none is stored, so
     * repeated Connected reports keep the first time, and it opens ConnectedFragment only from
     * ConnectFragment, so one is never stacked on another. Stopped clears the time and reselects a
     * server. Idle adds a fresh ConnectFragment when none is on top. Any other state pops a shown
     * ConnectedFragment, but only when the state is not saved and the activity is not finishing,
     * since popBackStackImmediate would otherwise throw.
     */
    private fun syncUiState() {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_holder)
        when (state) {
            BaseService.State.Connected -> {


                if (DataStore.connectedTime == 0L) {
                    DataStore.connectedTime = SystemClock.elapsedRealtime()
                }

                connection.bandwidthTimeout = 500
                // Each Connected report starts a new HTTPS test; its status reaches
                // logConnectionStatus through the observer set up in onCreate.
                tester.testConnection()
                if (currentFragment is ConnectFragment) {

                    currentFragment.stopConnectAnimation()
                    currentFragment.updateConnectButtonText(BaseService.State.Connected.toString())
                    connectedFragment = ConnectedFragment()
                    displayFragment(connectedFragment!!)
                    actionBarDrawerToggle.isDrawerIndicatorEnabled = false
                }
            }

            BaseService.State.Stopped -> {
                if (DataStore.connectedTime != 0L){
                    DataStore.connectedTime = 0L
                }
                if (currentFragment is ConnectFragment) {
                    currentFragment.updateConnectButtonText("Connect")
                    setCurrentServerAsSelected(currentFragment)
                } else if (currentFragment is ConnectedFragment) {


                }
            }

            BaseService.State.Idle -> {

                if (currentFragment is ConnectFragment) {
                    currentFragment.updateConnectButtonText("Connect")
                } else displayFragment(ConnectFragment())
            }

            else -> {


                if (currentFragment is ConnectedFragment) {

                    if (!isFinishing && !supportFragmentManager.isStateSaved) {
                        supportFragmentManager.popBackStackImmediate()
                    }

                }

            }

        }

    }

    /**
     * Prefers the main profile of the current profile. After a server is chosen, switchProfile
     * makes it the current profile, so later stops keep reselecting the same server.
     */
    private fun setCurrentServerAsSelected(currentFragment: ConnectFragment) {
        val serverProfile =
        {
            if (Core.currentProfile == null){
                // With no current profile, a random active profile is picked; an empty or null
                // list leaves profile null and nothing is selected.
                val activeProfile = (ProfileManager.getActiveProfiles())?.toMutableList()?.randomOrNull()
                activeProfile
            }
            else Core.currentProfile?.main
        }
        val profile = serverProfile() ?: return

        currentFragment.setSelectedServer(profile.formattedName, profile.flag)
        Core.switchProfile(profile.id)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {

        super.onPause()
    }
    /**
     * A new formatter is built on each call, so none is shared between threads. Locale.US keeps
     * the digits ASCII, and the quoted 'Z' is literal text that is correct because the time zone
     * is set to UTC.
     */
    private fun getCurrentUtcTime(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }


    companion object {
        /**
         * Static, so it outlives any single activity; it is called with every state that passes
         * through changeState.
         */
        var stateListener: ((BaseService.State) -> Unit)? = null

        private const val AD_UNIT_ID = "ca-app-pub-3940256099942544~3347511713"

    }}
