/*
 * Drives the main screen's connect button under Robolectric and checks each outcome: the connected
 * screen with its timer, connection test and traffic rates; disconnect with ads off and on; no
 * network; no profile; leaving during the connect delay; a denied permission; and an unreachable
 * server. setPrepareResult(null) makes VpnService.prepare return null, so no permission screen
 * appears.
 */
package com.github.shadowsocks

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.widget.Button
import android.widget.Chronometer
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.aradapps.aravpn.R
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.net.HttpsTest
import com.github.shadowsocks.preference.DataStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowTrafficStats
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ConnectTest : AppTest() {
    private fun MasterActivity.button() = findViewById<Button>(R.id.connect_button)
    private fun MasterActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MasterActivity.connectedScreen() =
        supportFragmentManager.findFragmentById(R.id.fragment_holder) as? ConnectedFragment

    private fun MasterActivity.clickConnect() {
        button().performClick()
        // Returns once the press has taken effect: the button reads Connecting, or a toast has
        // reported why not.
        TestHost.waitFor { button().text == "Connecting" || ShadowToast.getLatestToast() != null }
    }

    private fun connected(): MasterActivity {
        ShadowVpnService.setPrepareResult(null)
        val main = TestHost.launchMain()
        main.clickConnect()
        // Waits until the connected screen is resumed, not merely added.
        TestHost.waitFor { main.connectedScreen()?.isResumed == true }
        return main
    }

    @Test
    fun connectShowsTheConnectedScreenWithTimerAndTraffic() {
        ShadowVpnService.setPrepareResult(null)
        val main = TestHost.launchMain()
        val statuses = mutableListOf<HttpsTest.Status>()
        // observeForever records every status in order, including Testing, which a single later
        // read would miss.
        ViewModelProvider(main)[HttpsTest::class.java].status.observeForever { statuses += it }
        main.clickConnect()
        assertEquals("Connecting", main.button().text)
        TestHost.waitFor { main.connectedScreen()?.isResumed == true }
        assertEquals(BaseService.State.Connected, main.state)
        // Stored on connect and used as the Chronometer's base, so the timer counts from the
        // connection.
        assertNotEquals(0L, DataStore.connectedTime)
        assertEquals(DataStore.connectedTime, main.findViewById<Chronometer>(R.id.connected_time).base)
        TestHost.waitFor { statuses.any { it is HttpsTest.Status.Success } }
        // The connection test starts by itself after connecting, and Testing is its first status.
        assertTrue(statuses.first() is HttpsTest.Status.Testing)

        ShadowTrafficStats.setTotalRxBytes(1_000_000)
        ShadowTrafficStats.setTotalTxBytes(2_000)
        TestHost.advance(500)
        ShadowTrafficStats.setTotalRxBytes(1_000_000 + 51_200)
        ShadowTrafficStats.setTotalTxBytes(2_000 + 768)
        TestHost.advance(500)
        // 50 KB and 0.75 KB in the last 500 ms (the clock may run a little further in that time)
        val view = main.connectedScreen()!!.requireView()
        val rate = { id: Int -> view.findViewById<TextView>(id).text.toString().removeSuffix(" KB").toDouble() }
        // 50 KB in 0.5 s is 100 KB/s, and 0.75 KB is 1.5 KB/s; the lower bounds of 80 and 1.2 are
        // what both rates give if the interval stretched to 625 ms.
        assertTrue(rate(R.id.download_speed_text) in 80.0..100.0)
        assertTrue(rate(R.id.upload_speed_text) in 1.2..1.5)
    }

    @Test
    fun disconnectWithAdsOffStopsAtOnce() {
        val main = connected()
        // Ads are off, so disconnect stops the service with no interstitial and no wait.
        main.findViewById<Button>(R.id.disconnect_button).performClick()
        TestHost.waitFor { main.state == BaseService.State.Stopped && main.connectedScreen() == null }
        assertEquals("Connect", main.button().text)
        // The chosen server stays current after the disconnect.
        assertTrue(main.text(R.id.current_server_text).startsWith("Frankfurt"))
        TestHost.advance(2_000) // the gone screen's ad recheck comes due
    }

    @Test
    fun disconnectWithAdsOnAndNoInterstitialWaitsTenSeconds() {
        // Ads are on but no interstitial is switched on, so none can be ready and the disconnect
        // has to wait.
        DataStore.isAdsEnabled = true
        val main = connected()
        main.findViewById<Button>(R.id.disconnect_button).performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.disconnect_loading).visibility)
        // At 9 s the service must still be connected, because the stop comes only after ten.
        TestHost.advance(9_000)
        assertEquals(BaseService.State.Connected, main.state)
        TestHost.waitFor { main.state == BaseService.State.Stopped }
        TestHost.waitFor { main.connectedScreen() == null }
        assertEquals("Connect", main.button().text)
    }

    @Test
    fun noNetworkTurnsTheButtonRedForTwoSeconds() {
        val main = TestHost.launchMain()
        // Points the network check at /offline on TestHost.port, which the test expects to fail.
        DataStore.networkCheckUrl = "http://127.0.0.1:${TestHost.port}/offline"
        main.clickConnect()
        assertEquals(main.getString(R.string.no_connectivity_error), ShadowToast.getTextOfLatestToast())
        // The button background's first layer holds the fill whose colour is checked.
        val fill = (main.button().background as LayerDrawable).getDrawable(0) as GradientDrawable
        assertEquals(Color.RED, fill.color!!.defaultColor)
        TestHost.advance(2_000)
        assertEquals(Color.WHITE, fill.color!!.defaultColor)
    }

    @Test
    fun noProfileIsReported() {
        TestHost.storeServers()
        // Servers are stored and then deleted, so the screen starts with none.
        ProfileManager.clear()
        val main = TestHost.mainScreen().get()
        main.clickConnect()
        TestHost.waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(main.getString(R.string.profile_empty), ShadowToast.getTextOfLatestToast())
        assertEquals("Connect", main.button().text)
    }

    @Test
    fun leavingDuringTheConnectDelayDropsThePress() {
        ShadowVpnService.setPrepareResult(null)
        ShadowChoreographer.setPaused(true) // else the connect animation's frames run the clock past the delay
        TestHost.storeServers()
        val controller = TestHost.mainScreen()
        val main = controller.get()
        main.clickConnect()
        val crashes = mutableListOf<Throwable>()
        // Uncaught exceptions are collected instead of ending the run, and the old handler is
        // restored in finally.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            // The activity is destroyed while the delayed connect is still pending.
            controller.pause().stop().destroy()
            TestHost.advance(3_000)
            Thread.sleep(500) // a crash would land on a worker thread
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), crashes)
        // Read through TestHost, because the destroyed activity is gone.
        assertEquals(BaseService.State.Stopped, TestHost.serviceState)
    }

    @Test
    fun deniedPermissionIsReported() {
        val main = TestHost.launchMain()
        main.clickConnect()
        TestHost.waitFor { shadowOf(main).peekNextStartedActivityForResult() != null }
        // Answers the permission request with RESULT_CANCELED, which StartService.parseResult
        // reports as denied.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        TestHost.waitFor { ShadowToast.getLatestToast() != null }
        assertEquals("vpn permission denied", ShadowToast.getTextOfLatestToast())
        assertEquals(BaseService.State.Stopped, main.state)
    }

    @Test
    fun unreachableServerShowsTheServiceError() {
        ShadowVpnService.setPrepareResult(null)
        val main = TestHost.launchMain("Unreachable")
        main.clickConnect()
        TestHost.waitFor { ShadowToast.getLatestToast() != null }
        // The toast must begin with the service's error prefix and the server's host and port.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("VPN error: 127.0.0.2:18390"))
        assertEquals(BaseService.State.Stopped, main.state)
        assertEquals("Connect", main.button().text)
    }
}
