/*
 * Robolectric tests that run SplashActivity against the local API stub. They cover a successful
 * load, a backend that is down, a failed list response, and a VPN that is already connected. setUp
 * points the app's URLs at the stub and hosts the VPN service before each test. Each test then
 * starts or stops the stub itself, and tearDown restarts it on the default data so that later
 * tests find it running.
 */
package com.github.shadowsocks

import android.view.View
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.PrivateDatabase
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SplashTest : AppTest() {
    @Before
    fun setUp() {
        TestHost.pointAtStub()
        TestHost.hostVpnService()
    }

    @After
    fun tearDown() = TestHost.startStub()

    private fun launch() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    /**
     * peekNextStartedActivity leaves the intent on Robolectric's record, so polling for it does
     * not consume it.
     */
    private fun SplashActivity.opensMainScreen() = TestHost.waitFor {
        shadowOf(this).peekNextStartedActivity()?.component?.className == MasterActivity::class.java.name
    }

    @Test
    fun loadsServersAndConfigThenOpensTheMainScreen() {
        TestHost.startStub()
        // An old profile is stored first. After loading it must be gone, so the loaded list
        // replaces what was stored.
        PrivateDatabase.profileDao.insertProfileList(listOf(Profile(name = "Old", host = "10.0.0.9")))
        val splash = launch()
        splash.opensMainScreen()
        assertTrue(splash.isFinishing)
        // The list is stored asynchronously, so the test polls for three profiles before comparing
        // their names in order.
        TestHost.waitFor { ProfileManager.getActiveProfiles()!!.size == 3 }
        assertEquals(listOf("Frankfurt", "New York", "Unreachable"), ProfileManager.getActiveProfiles()!!.map { it.name })
        assertNull(ProfileManager.getProfileByHost("10.0.0.9"))
        assertTrue(DataStore.isAdsEnabled && DataStore.isConnectInterstitialEnabled && DataStore.appopenEnabled)
        assertEquals("ca-app-pub-0000000000000000/0000000003", DataStore.admobNativeUnitId)
        assertEquals("http://127.0.0.1:18080/privacy", DataStore.privacyUrl)
    }

    @Test
    fun backendDownShowsRetryAndRetryLoadsAgain() {
        // With the stub stopped, every request fails. The splash shows the retry button, a toast
        // and a hidden progress bar, and retry succeeds once the stub is back.
        TestHost.stopStub()
        val splash = launch()
        TestHost.waitFor { splash.retryButton.visibility == View.VISIBLE }
        assertEquals("Server Error, Please Check Your Connection", ShadowToast.getTextOfLatestToast())
        assertEquals(View.INVISIBLE, splash.loadingProgress.visibility)
        TestHost.startStub()
        splash.retryButton.performClick()
        splash.opensMainScreen()
    }

    @Test
    fun failedListResponseShowsRetry() {
        // An empty data folder makes the stub's list response fail. The test expects the retry
        // button without any toast, and no profiles stored.
        TestHost.startStub(Files.createTempDirectory("empty").toFile())
        val splash = launch()
        TestHost.waitFor { splash.retryButton.visibility == View.VISIBLE }
        assertNull(ShadowToast.getLatestToast())
        assertTrue(ProfileManager.getActiveProfiles()!!.isEmpty())
    }

    @Test
    fun alreadyConnectedOpensTheMainScreenWithoutRequests() {
        TestHost.startStub()
        // The service is connected before the splash starts. Afterwards the profile list stays
        // unchanged and the ads flag stays false, even after a further 1000 ms.
        PrivateDatabase.profileDao.insertProfileList(listOf(Profile(name = "Local", host = "127.0.0.1", remotePort = 18388)))
        Core.switchProfile(ProfileManager.getProfileByHost("127.0.0.1")!!.id)
        Core.startService()
        TestHost.waitFor { TestHost.serviceState == BaseService.State.Connected }
        launch().opensMainScreen()
        TestHost.advance(1000)
        assertEquals(listOf("Local"), ProfileManager.getActiveProfiles()!!.map { it.name })
        assertFalse(DataStore.isAdsEnabled)
    }
}
