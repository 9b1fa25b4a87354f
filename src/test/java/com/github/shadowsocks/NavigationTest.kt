/*
 * Robolectric tests that drive the main screen (MasterActivity) through TestHost.launchMain. They
 * check how the selected server is restored, how the server list fragment replaces the connect
 * fragment and hands control back, and how the drawer and back key behave. Every test goes through
 * launchMain, which stores three servers and hosts the VPN service before the activity is built.
 * Asynchronous steps such as the IP lookup and fragment transactions are awaited with
 * TestHost.waitFor, which runs the main looper, rather than by sleeping. AppTest's @After clears
 * WorkManager's statics after each test.
 */
package com.github.shadowsocks

import android.content.Intent
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.core.view.children
import androidx.drawerlayout.widget.DrawerLayout
import com.aradapps.aravpn.R
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class NavigationTest : AppTest() {
    /**
     * The current-server text also works as the button that opens the server list: clicking it
     * leads to ProfilesFragment in the tests below.
     */
    private fun MasterActivity.label() = findViewById<TextView>(R.id.current_server_text)
    /**
     * Whatever fragment now fills fragment_holder. Tests poll its type to tell when a transaction
     * from ConnectFragment to ProfilesFragment, or back, has run.
     */
    private fun MasterActivity.top() = supportFragmentManager.findFragmentById(R.id.fragment_holder)

    @Test
    fun connectScreenRestoresTheServerByHostAndShowsTheNetwork() {
        // Only the host is stored, and selected = null skips Core.switchProfile. The screen must
        // therefore find the profile by host: "localhost" is the New York profile that
        // storeServers inserts.
        DataStore.profileHost = "localhost"
        val main = TestHost.launchMain(selected = null)
        // The expected label is the profile name, a space, then the escaped text that follows the
        // name.
        assertEquals("New York \uD83C\uDDFA\uD83C\uDDF8", main.label().text.toString())
        assertEquals(ProfileManager.getProfileByHost("localhost")!!.id, DataStore.profileId)
        // The IP text fills in asynchronously from the lookup URL that pointAtStub sets, so it is
        // polled before the country text is checked.
        TestHost.waitFor { main.findViewById<TextView>(R.id.current_ip_text).text == "127.0.0.1" }
        assertEquals("Netherlands \uD83C\uDDF3\uD83C\uDDF1", main.findViewById<TextView>(R.id.current_network_country).text)

        // The share button starts a chooser that wraps a send intent. nextStartedActivity takes it
        // off Robolectric's record of started activities, and only the prefix of the shared text
        // is checked.
        main.findViewById<TextView>(R.id.share_button).performClick()
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Install Sample Tunnel"))
    }

    @Test
    fun unknownHostPicksAStoredServer() {
        // This host matches no stored profile. The test only requires that the label starts with
        // the name of the profile that DataStore.profileId ends up at, whichever of the three it
        // is.
        DataStore.profileHost = "gone.example"
        val main = TestHost.launchMain(selected = null)
        val chosen = ProfileManager.getProfile(DataStore.profileId)!!
        assertTrue(main.label().text.startsWith(chosen.name))
    }

    @Test
    fun serverListSwitchesTheServerWhileStopped() {
        val main = TestHost.launchMain()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawerLayout)
        main.label().performClick()
        TestHost.waitFor { main.top() is ProfilesFragment }
        // While the list is shown, the drawer is locked closed and the toolbar hides its drawer
        // indicator. Both are checked again once the connect screen is back.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START))
        assertFalse(main.actionBarDrawerToggle.isDrawerIndicatorEnabled)

        val list = main.top()!!.requireView().findViewById<ListView>(R.id.profile_list)
        // performItemClick needs a row view, so the adapter builds one with no view to recycle.
        // The asserts below expect position 1 to be New York, host "localhost".
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        TestHost.waitFor { main.top() is ConnectFragment }
        assertEquals("localhost", DataStore.profileHost)
        assertEquals("New York", ProfileManager.getProfile(DataStore.profileId)!!.name)
        assertTrue(main.label().text.startsWith("New York"))
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START))
        assertTrue(main.actionBarDrawerToggle.isDrawerIndicatorEnabled)
    }

    @Test
    fun serverListStaysClosedWhileConnected() {
        // A null prepare result makes VpnService.prepare report that no consent activity is
        // needed, so the connect click can start the service directly.
        ShadowVpnService.setPrepareResult(null)
        val main = TestHost.launchMain()
        main.findViewById<TextView>(R.id.connect_button).performClick()
        // waitFor also hands started-service intents to the hosted VpnTunnelService, which is how
        // the connect click reaches it.
        TestHost.waitFor { main.state == BaseService.State.Connected }
        main.label().performClick()
        // Give any pending transaction 500 ms of looper time. No ProfilesFragment anywhere in the
        // manager means the list was never added.
        TestHost.advance(500)
        assertFalse(main.supportFragmentManager.fragments.any { it is ProfilesFragment })
    }

    @Test
    fun drawerAboutAndBack() {
        val main = TestHost.launchMain()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawerLayout)
        // The drawer toggle is the toolbar's first ImageButton child.
        main.toolbar.children.first { it is ImageButton }.performClick()
        // the drawer slides as it is drawn: computeScroll plays the drawing's part
        TestHost.waitFor { drawer.computeScroll(); drawer.isDrawerOpen(GravityCompat.START) }
        val menu = main.findViewById<NavigationView>(R.id.navigation).menu
        // performIdentifierAction dispatches the item as if it were tapped, and the About item is
        // left checked.
        menu.performIdentifierAction(R.id.about, 0)
        assertTrue(menu.findItem(R.id.about).isChecked)

        main.label().performClick()
        TestHost.waitFor { main.top() is ProfilesFragment }
        // The first back pops the list and returns to ConnectFragment without leaving the task.
        // The second back, on the connect screen, moves the task to the back.
        main.onBackPressed()
        TestHost.waitFor { main.top() is ConnectFragment }
        assertFalse(shadowOf(main).isTaskMovedToBack)
        main.onBackPressed()
        assertTrue(shadowOf(main).isTaskMovedToBack)
    }
}
