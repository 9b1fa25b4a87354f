/*
 * Runs the ad flows under Robolectric: every ad switched on by the loaded config, ads switched
 * off, and two AdsManager edge cases, a disconnect interstitial that cannot show and a load that
 * fails. Each test starts from cleared AdsManager and MobileAds statics, with VpnService.prepare
 * returning null.
 */
package com.github.shadowsocks

import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.aradapps.aravpn.R
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.utils.AdsManager
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class AdsTest : AppTest() {
    /**
     * A getter, because setUp clears the singleton and the next getInstance makes a new one.
     */
    private val ads get() = AdsManager.getInstance(TestHost.app)

    @Before
    fun setUp() {
        // The ads manager and the SDK keep their state in statics, which outlive each test's app.
        AdsManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Cleared so that adsOffLoadNothing can assert a null app id.
        MobileAds::class.java.getDeclaredField("appId").apply { isAccessible = true }.set(null, null)
        AdsManager.isConnectInterstitialAdLoading = false
        AdsManager.isDisconnectInterstitialAdLoading = false
        TestHost.pointAtStub()
        TestHost.hostVpnService()
        // A null prepare result means no consent is needed, so StartService starts the service
        // straight away on connect.
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun tearDown() = TestHost.startStub()

    /** The splash screen against the stand-in, then the main screen it opens. */
    private fun splashThenMain(): MasterActivity {
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val splash = controller.get()
        // Waits until the splash has asked to start its next activity.
        TestHost.waitFor { shadowOf(splash).peekNextStartedActivity() != null }
        controller.pause().stop().destroy() // as Android does once the splash finishes
        return TestHost.mainScreen(shadowOf(splash).nextStartedActivity).get()
    }

    /**
     * Tests read its childCount, and 0 means no banner ad was put in, as adsOffLoadNothing
     * expects.
     */
    private fun MasterActivity.banner() = findViewById<FrameLayout>(R.id.ad_view_container).getChildAt(0) as AdView

    @Test
    fun adsOnShowEveryAdTheConfigTurnsOn() {
        TestHost.startStub()
        // Sets the host that Core.switchProfile stores alongside the id, before the splash starts.
        DataStore.profileHost = "127.0.0.1"
        val main = splashThenMain()
        assertEquals("ca-app-pub-0000000000000000~0000000001", MobileAds.getAppId())
        assertTrue(ShadowDialog.getShownDialogs().isNotEmpty()) // the app-open ad
        // Kept so that assertSame can later show that the connected screen reuses this ad instead
        // of loading another.
        val native = ads.mNativeAd!!
        TestHost.waitFor { main.banner().childCount == 1 }
        assertEquals(DataStore.admobBannerUnitId, main.banner().adUnitId)
        // Must be ready before the click so that it shows on connect.
        assertTrue(ads.isConnectInterstitialAvailable())

        main.findViewById<Button>(R.id.connect_button).performClick()
        TestHost.waitFor { main.state == BaseService.State.Connected }
        assertEquals(2, ShadowDialog.getShownDialogs().size) // the connect interstitial
        val connected = main.supportFragmentManager.findFragmentById(R.id.fragment_holder)!!.requireView()
        val template = connected.findViewById<TemplateView>(R.id.connected_natived_ad_template)
        assertEquals("Ad", (template.getChildAt(0) as TextView).text)
        assertSame(native, ads.mNativeAd)

        // Waits for the disconnect interstitial to load; without it, disconnect takes the waiting
        // path that ConnectTest covers.
        TestHost.waitFor { ads.isDisconnectInterstitialAvailable() }
        connected.findViewById<Button>(R.id.disconnect_button).performClick()
        assertEquals(3, ShadowDialog.getShownDialogs().size) // the disconnect interstitial
        TestHost.waitFor { main.state == BaseService.State.Stopped }
    }

    @Test
    fun disconnectInterstitialThatFailsToShowStillRunsItsAction() {
        DataStore.isAdsEnabled = true
        DataStore.isDisconnectInterstitialEnabled = true
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        AdsManager.getInstance(activity.get()).loadDisconnectFullScreenAd()
        TestHost.advance(10)
        // The activity is destroyed before the show, so the ad cannot show, and the action must
        // still run exactly once.
        activity.pause().stop().destroy()
        var runs = 0
        AdsManager.getInstance(activity.get()).showDisconnectInterstitial({ runs++ })
        assertEquals(1, runs)
    }

    @Test
    fun adsOffLoadNothing() {
        // A fresh data folder holds the stubs/api server list and a config with ads off but an app
        // id set, so the null app id below shows that disabled ads skip SDK setup.
        val data = Files.createTempDirectory("ads-off").toFile()
        File("stubs/api/servers.json").copyTo(File(data, "servers.json"))
        File(data, "config.json").writeText("""{"config":{"isAdsEnabled":false,"admobAppId":"ca-app-pub-0~1"}}""")
        TestHost.startStub(data)
        val main = splashThenMain()
        assertNull(MobileAds.getAppId())
        assertNull(ads.mNativeAd)
        assertFalse(ads.isConnectInterstitialAvailable())
        TestHost.advance(500)
        assertEquals(0, main.banner().childCount)
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
    }

    @Test
    fun failedLoadClearsTheLoadingFlag() {
        DataStore.isAdsEnabled = true
        DataStore.isConnectInterstitialEnabled = true
        // A blank unit id makes this load fail.
        DataStore.admobConnectInterstitialUnitId = " "
        ads.setUnitIdFromDatastore()
        ads.loadConnectFullScreenAd()
        // Set as soon as the load starts. The failure must clear it, which the second load below
        // relies on.
        assertTrue(AdsManager.isConnectInterstitialAdLoading)
        TestHost.advance(10)
        assertFalse(AdsManager.isConnectInterstitialAdLoading)
        assertFalse(ads.isConnectInterstitialAvailable())

        DataStore.admobConnectInterstitialUnitId = "ca-app-pub-0000000000000000/0000000004"
        ads.setUnitIdFromDatastore()
        ads.loadConnectFullScreenAd()
        TestHost.advance(10)
        assertTrue(ads.isConnectInterstitialAvailable())
    }
}
