/*
 * Runs the connect screen of a VPN client. It binds the views and shows the stored, current or
 * randomly chosen server. On a connect press it checks connectivity off the main thread, then
 * either stops the running service or animates, waits, may show an interstitial and starts the
 * service through an activity-result contract. Callbacks from ShadowsocksConnection feed
 * stateChanged, trafficUpdated and the service hooks, and these all lead into changeState, which
 * recolours the button and shows or hides the rate layout. The mPaused flag, set in onStop and
 * cleared in onStart, turns a press that resumes after the screen stopped into a no-op.
 */
package com.github.shadowsocks

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RotateDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.aradapps.aravpn.R
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.network.ApiClient
import com.github.shadowsocks.network.model.CurrentNetwork
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.utils.AdsManager
import com.github.shadowsocks.utils.EventConstants
import com.github.shadowsocks.utils.NetUtils
import com.github.shadowsocks.utils.StartService
import com.github.shadowsocks.utils.Util
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.iid.FirebaseInstanceId

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The connect section of the app.
 */
class ConnectFragment : Fragment(), ShadowsocksConnection.Callback {
    private lateinit var selectServer: TextView
    private lateinit var bannerAdContainer: FrameLayout
    private lateinit var connectButton: Button
    private lateinit var shareButton: Button
    private lateinit var statsLayout: ConstraintLayout
    private var masterActivity: MasterActivity? = null
    private lateinit var uploadRateText: TextView
    private lateinit var downloadRateText: TextView
    private lateinit var currentNetworkText: TextView
    private lateinit var currentNetworkFlag: TextView
    private lateinit var connectLoading: ProgressBar
    lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Drives the progress property of connectLoading from 0 to 100. startConnectAnimation
     * configures and starts it, and stopConnectAnimation cancels it and zeroes the bar.
     */
    private lateinit var connectButtonAnimator: ObjectAnimator


    /**
     * Set in onCreate to 500 ms linear, and started only the first time stateChanged reports
     * Connected, because the isStarted check stops restarts.
     */
    private val valueAnim = ValueAnimator.ofFloat(0f, 1f)
    /**
     * True between onStop and onStart; while it is set, the connect path returns before doing
     * anything.
     */
    var mPaused = false
    private lateinit var adView: AdView
    /**
     * The last state passed to changeState, starting at Idle; toggle reads it alongside the
     * activity's own state.
     */
    private var state = BaseService.State.Idle
    /**
     * onBinderDied disconnects and rebinds this connection with the fragment as callback;
     * onViewCreated sets its bandwidthTimeout.
     */
    private val connection = ShadowsocksConnection(true)
    /**
     * Makes the global layout listener load the banner only on the first layout pass, not on every
     * later relayout.
     */
    private var initialLayoutComplete = false


    override fun onAttach(context: Context) {
        super.onAttach(context)

    }

    /**
     * The host must be a MasterActivity, otherwise this cast throws ClassCastException; onDetach
     * clears the reference.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        masterActivity = activity as MasterActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Timing for valueAnim, which stateChanged starts on reaching Connected.
        valueAnim.duration = 500 // milliseconds
        valueAnim.interpolator = LinearInterpolator()

    }

    /**
     * Shows the server name, a single space, then whatever Util.countryCodeToEmoji returns for the
     * flag code.
     */
    fun setSelectedServer(serverName: String, flag: String) {
        selectServer.text = "$serverName ${Util.countryCodeToEmoji(flag)}"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    = inflater.inflate(R.layout.fragment_connect, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        selectServer = view.findViewById(R.id.current_server_text)
        bannerAdContainer = view.findViewById(R.id.ad_view_container)
        connectButton = view.findViewById(R.id.connect_button)
        shareButton = view.findViewById(R.id.share_button)
        statsLayout = view.findViewById(R.id.layout_state)
        uploadRateText = statsLayout.findViewById(R.id.upload_speed_text)
        downloadRateText = statsLayout.findViewById(R.id.download_speed_text)
        currentNetworkText = view.findViewById(R.id.current_ip_text)
        currentNetworkFlag = view.findViewById(R.id.current_network_country)
        connectLoading = view.findViewById(R.id.connect_loading)
        // Built once per view; startConnectAnimation sets its duration, interpolator and repeat
        // count each time it runs.
        connectButtonAnimator = ObjectAnimator.ofInt(connectLoading, "progress", 0, 100)
        adView = AdView(view.context)
        bannerAdContainer.addView(adView)

        // The listener fires on every layout pass of the container; initialLayoutComplete makes
        // loadBannerAds run once, and only after the container has been laid out.
        bannerAdContainer.getViewTreeObserver().addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (!initialLayoutComplete) {
                        initialLayoutComplete = true
                        AdsManager.getInstance(requireContext()).loadBannerAds(requireActivity(),adView)
                    }
                }
            })

        // Restores the stored host's profile. When one is found, its id becomes
        // DataStore.profileId and its name and flag are shown; when none is found, the layout's
        // default text stays.
        var serverOptional = ProfileManager.getProfileByHost(DataStore.profileHost)
        if (serverOptional != null) {
            DataStore.profileId = serverOptional.id
            selectServer.text = "${serverOptional.formattedName} ${Util.countryCodeToEmoji(serverOptional.flag)}"
        }
        shareButton.setOnClickListener {
            Util.sharedWithFriends(requireActivity())
        }
        connection.bandwidthTimeout = 500

        connectButton.setOnClickListener {

            // Written inside the async block and read only after await returns, so the Main block
            // sees the finished result.
            var isNetworkAvailable = false
            // The press is tied to the view: leaving the screen cancels the check and the delay.
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {


                // The connectivity check runs on the Default dispatcher so it does not block the
                // main thread.
                async { isNetworkAvailable = NetUtils.hasInternetConnected(requireContext()) }.await()


                // Every view change and the delay below run on Main.
                withContext(Dispatchers.Main) {
                    if (!isNetworkAvailable) {
                        Toast.makeText(
                            requireContext(),
                            getString(R.string.no_connectivity_error),
                            Toast.LENGTH_SHORT
                        ).show()
                        // With no connectivity, the button flashes red, its text resets and the
                        // spinner stops; 2000 ms later a main-looper Handler turns it back white.
                        changeConnectButtonColor(Color.RED)

                        updateConnectButtonText("Connect")
                        stopConnectAnimation()
                        Handler(Looper.getMainLooper()).postDelayed(

                            {
                                changeConnectButtonColor(Color.WHITE)

                            }, 2000 // value in milliseconds
                        )

                    } else {
                        // A press whose check finished after onStop is dropped here, before any id
                        // or analytics event is produced.
                        if (mPaused) {
                            return@withContext
                        }
                        // Each press that gets this far gets a fresh id, assigned before the event
                        // so connection_uuid carries it.
                        DataStore.connectionId = getRandomUUID()

                        // Missing profile fields are logged as empty strings through orEmpty
                        // rather than as null.
                        firebaseAnalytics.logEvent(EventConstants.VPN_CONNECT_BUTTON_CLICKED) {
                            param("user_id", FirebaseInstanceId.getInstance().id)
                            param("connect_click_time", getCurrentUtcTime())
                            param("server_ip", Core.currentProfile?.main?.host.orEmpty())
                            param("country", Core.currentProfile?.main?.flag.orEmpty())
                            param("server_name", Core.currentProfile?.main?.formattedName.orEmpty())
                            param("connection_uuid", DataStore.connectionId)
                        }

                        // This local shadows the fragment's state field, so the stop-or-start
                        // choice follows the activity's state, not the cached one.
                        val state = (requireActivity() as MasterActivity).state
                        // A stoppable service is stopped straight away, and the button resets
                        // without waiting for a state callback.
                        if (state.canStop) {
                            stopConnectAnimation()
                            updateConnectButtonText("Connect")
                            Core.stopService()
                        } else {
                            // With a profile, the button shows Connecting. The coroutine then
                            // suspends 2500 ms on Main without blocking the thread, shows the
                            // interstitial if one is ready and calls toggle. Destroying the view
                            // cancels the scope, so a pending delay never reaches toggle.
                            var currentProfile = Core.currentProfile
                            if (currentProfile != null) {
                                startConnectAnimation()
                                updateConnectButtonText("Connecting")
                                delay(2500)
                                if(AdsManager.getInstance(requireContext()).isConnectInterstitialAvailable()){
                                    AdsManager.getInstance(requireContext()).showConnectInterstitial()

                                }
                                toggle()

                            } else {
                                // With no current profile, the animation and text reset and a
                                // profile_empty toast is shown.
                                stopConnectAnimation()
                                updateConnectButtonText("Connect")
                                Toast.makeText(requireActivity(), R.string.profile_empty, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }
        }
        // The server list opens only when the activity's state is exactly Stopped and the activity
        // is neither finishing nor the fragment being removed; the Stopped test already rules out
        // Connected.
        selectServer.setOnClickListener {
            val activity = activity as MasterActivity
            if (activity.state != BaseService.State.Connected && !activity.isFinishing && !isRemoving) {
                if (activity.state == BaseService.State.Stopped) {
                    (requireActivity() as MasterActivity).displayFragment(ProfilesFragment())
                }
            }
        }

        //Checking current profile
        if (Core.currentProfile == null) {
            // With no current profile, one active profile is picked at random; with none stored,
            // nothing is selected.
            var chosenProfile = ProfileManager.getActiveProfiles()?.let { list ->
                list.toMutableList().randomOrNull()
            } ?: return

            // The randomly chosen profile is shown and made current through Core.switchProfile.
            setSelectedServer(chosenProfile.formattedName, chosenProfile.flag)
            Core.switchProfile(chosenProfile.id)


        } else {
            // main is asserted non-null; the existing current profile is shown again and passed
            // back to Core.switchProfile.
            var profile = Core.currentProfile?.main!!
            setSelectedServer(profile.formattedName, profile.flag)
            Core.switchProfile(profile.id)


        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onViewCreated, which is still before any click or onResume can reach the
        // firebaseAnalytics uses.
        firebaseAnalytics = FirebaseAnalytics.getInstance(requireActivity())
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // Re-enables the connect path after a stop.
        mPaused = false
    }

    override fun onResume() {
        super.onResume()
        // Paired with adView.pause in onPause and adView.destroy in onDestroy.
        adView.resume()
        // Looks up the public IP. A response is ignored when the fragment is detached, being
        // removed or its activity is finishing, and failures are ignored. A non-empty query sets
        // the IP text; a non-empty countryCode sets the country name plus emoji. The event is
        // logged whenever the body is non-null.
        ApiClient.getInstance().getCurrentIp(object : Callback<CurrentNetwork> {
            override fun onResponse(call: Call<CurrentNetwork>, response: Response<CurrentNetwork>) {
                if (activity == null || isRemoving || activity!!.isFinishing) {
                    return
                }
                val currentNetwork: CurrentNetwork? = response.body()
                if (currentNetwork != null) {
                    if (currentNetwork.query.length > 0) currentNetworkText.text = currentNetwork.query
                    if (currentNetwork.countryCode.length > 0) currentNetworkFlag.text =
                        "${currentNetwork.country} ${Util.countryCodeToEmoji(currentNetwork.countryCode)}"

                    firebaseAnalytics.logEvent(EventConstants.CURRENT_CONNECTION) {
                        param("user_id", FirebaseInstanceId.getInstance().id)
                        param("user_country", currentNetwork.country)
                        param("user_isp", currentNetwork.isp)
                    }
                }
            }

            override fun onFailure(call: Call<CurrentNetwork>, t: Throwable) {
            }
        })

        // While the activity is not finishing and its state is Stopped or Stopping, the button
        // text is put back to Connect.
        if (!activity?.isFinishing!!) {
            if ((activity as MasterActivity).state == BaseService.State.Stopped || (activity as MasterActivity).state == BaseService.State.Stopping) {
                updateConnectButtonText("Connect")
            }
        }

    }

    override fun onPause() {
        // Pauses the banner only while the fragment is attached.
        if (isAdded) {
            adView.pause()
        }
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        // Marks the screen stopped, so a connect check still in flight returns early.
        mPaused = true
    }

    override fun onDestroy() {
        // Releases the banner before the fragment is torn down.
        adView.destroy()
        super.onDestroy()
    }

    override fun onDetach() {
        // Drops the activity reference set in onAttach.
        masterActivity = null
        super.onDetach()
    }


    /**
     * Launches the service-start contract only when the activity's state is Stopped or this
     * fragment's cached state is Idle; otherwise the call does nothing. The contract takes no
     * input, so null is passed.
     */
    internal fun toggle() {
        val activity = requireActivity() as MasterActivity
        if (activity.state == BaseService.State.Stopped || state == BaseService.State.Idle)
        {
            connect.launch(null)

        }
    }

    /**
     * Registered in a property initializer, so it is in place before the fragment is created, as
     * registerForActivityResult requires. A true result shows the permission-denied toast and
     * resets the spinner and text.
     */
    private val connect = registerForActivityResult(StartService()) {
        if (it) {
            Toast.makeText(requireContext(), "vpn permission denied", Toast.LENGTH_SHORT).show()
            stopConnectAnimation()
            updateConnectButtonText("Connect")
            stopConnectAnimation()
        }
    }

    /**
     * Defers to the interface's default implementation.
     */
    override fun trafficPersisted(ids: Long) {
        super<ShadowsocksConnection.Callback>.trafficPersisted(ids)
    }


    /**
     * On Connected this hands off to ConnectedFragment, starts valueAnim once and refreshes the
     * IP. This lookup has no lifecycle check and shows only the emoji, not the country name. Every
     * state then goes through changeState, and a non-null msg turns into an error toast.
     */
    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
        if (state == BaseService.State.Connected) {
            (requireActivity() as MasterActivity).displayFragment(ConnectedFragment())

            if (!valueAnim.isStarted) {
                valueAnim.start()
            }
            ApiClient.getInstance().getCurrentIp(object : Callback<CurrentNetwork> {
                override fun onResponse(call: Call<CurrentNetwork>, response: Response<CurrentNetwork>) {
                    val currentNetwork: CurrentNetwork? = response.body()
                    if (currentNetwork != null) {
                        if (currentNetwork.query.length > 0) currentNetworkText.text = currentNetwork.query
                        if (currentNetwork.countryCode.length > 0) currentNetworkFlag.text =
                            Util.countryCodeToEmoji(currentNetwork.countryCode)
                    }
                }

                override fun onFailure(call: Call<CurrentNetwork>, t: Throwable) {
                }
            })


        }
        changeState(state, msg, true)
    }

    /**
     * Rates are formatted as byte sizes with no per-second suffix added, so an rxRate of 2048
     * shows as "2.0 kB".
     */
    override fun trafficUpdated(profileId: Long, stats: TrafficStats) {
        downloadRateText.text = Formatter.formatFileSize(context, stats.rxRate)
        uploadRateText.text = Formatter.formatFileSize(context, stats.txRate)

    }

    /**
     * The service's state index picks from State.values(); a RemoteException while reading it
     * falls back to Idle.
     */
    override fun onServiceConnected(service: IShadowsocksService) = changeState(try {
        BaseService.State.values()[service.state]
    } catch (_: RemoteException) {
        BaseService.State.Idle
    })

    /**
     * A lost binding is shown as Idle.
     */
    override fun onServiceDisconnected() = changeState(BaseService.State.Idle)

    /**
     * Rebinds by disconnecting and connecting again, using the attached context, with this
     * fragment as callback.
     */
    override fun onBinderDied() {
        connection.disconnect(requireContext())
        connection.connect(requireContext(), this)
    }

    /**
     * Toasts only when the fragment is attached and a message is present. It then stores the
     * state, restyles the button and tells MasterActivity.stateListener, if one is set.
     */
    private fun changeState(state: BaseService.State, msg: String? = null, animate: Boolean = false) {
        if (isAdded && msg != null) Toast.makeText(requireContext(), getString(R.string.vpn_error, msg), Toast.LENGTH_SHORT)
            .show()
        this.state = state
        val oldState = this.state
        changeConnectButtonState(oldState, state, animate)
        MasterActivity.stateListener?.invoke(state)
    }


    /**
     * Maps each state to a button colour and rate visibility: Connecting is yellow and hidden,
     * Connected green and visible, Stopping gray and hidden with the rates cleared, and any other
     * state white and hidden.
     */
    private fun changeConnectButtonState(oldState: BaseService.State, state: BaseService.State, animate: Boolean) {
        when (state) {
            BaseService.State.Connecting -> {

                statsLayout.visibility = View.INVISIBLE
                changeConnectButtonColor(Color.YELLOW)
            }
            BaseService.State.Connected -> {

                statsLayout.visibility = View.VISIBLE
                changeConnectButtonColor(Color.GREEN)
            }
            BaseService.State.Stopping -> {

                statsLayout.visibility = View.INVISIBLE
                downloadRateText.text = ""
                uploadRateText.text = ""
                changeConnectButtonColor(Color.GRAY)
            }
            else -> {
                statsLayout.visibility = View.INVISIBLE
                changeConnectButtonColor(Color.WHITE)
            }
        }
    }

    /**
     * The button background must be a LayerDrawable whose layer 0 is a GradientDrawable, otherwise
     * a cast throws; only that layer's fill colour changes.
     */
    internal fun changeConnectButtonColor(color: Int) {
        val colorDrawable = connectButton.background as LayerDrawable
        (colorDrawable.getDrawable(0) as GradientDrawable).setColor(color)
    }

    fun updateConnectButtonText(text: String) {
        connectButton.text = text

    }

    /**
     * Throws ClassCastException unless the bar's progress drawable is a RotateDrawable.
     */
    fun startConnectAnimation() {
        val drawable = connectLoading.progressDrawable as RotateDrawable

        // Duration of the animation (in ms)
        connectButtonAnimator.duration = 4000
        // Linear timing gives a steady sweep, one 0 to 100 cycle every 4000 ms.
        connectButtonAnimator.interpolator = LinearInterpolator()
        // Do not stop when it reaches the end of the animation
        connectButtonAnimator.repeatCount = ValueAnimator.INFINITE
        // Repeats until stopConnectAnimation cancels it.
        connectButtonAnimator.start()

        // Clearing first keeps repeated starts from stacking listeners; the listener added here
        // does nothing.
        connectButtonAnimator.removeAllListeners()
        connectButtonAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationCancel(p0: Animator) {

            }

            override fun onAnimationEnd(p0: Animator) {
            }

            override fun onAnimationRepeat(p0: Animator) {
            }

            override fun onAnimationStart(p0: Animator) {
            }
        })
    }

    fun stopConnectAnimation() {
        // Cancelling leaves the bar at its last value, so progress is reset to 0 by hand.
        connectButtonAnimator.cancel()
        connectLoading.progress = 0

    }


    /**
     * Each call returns a new random UUID string; the connect path stores it as
     * DataStore.connectionId.
     */
    fun getRandomUUID(): String {
        return UUID.randomUUID().toString()
    }

    /**
     * A new formatter is built on each call. The time zone is forced to UTC, so the device's zone
     * does not shift the value. Locale.US keeps the digits ASCII, and the output has second
     * precision with a literal Z.
     */
    internal fun getCurrentUtcTime(): String {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US) // Quoted "Z" to indicate UTC, no timezone offset
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return simpleDateFormat.format(Date()) // Current Time


    }
}
