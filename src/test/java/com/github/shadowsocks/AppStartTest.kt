/*
 * Checks app start under Robolectric: the splash types its intro line and binds the VPN service
 * only after that, and the main screen shows a server stored before launch.
 */
package com.github.shadowsocks

import android.widget.TextView
import com.aradapps.aravpn.R
import com.github.shadowsocks.database.PrivateDatabase
import com.github.shadowsocks.database.Profile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTest() {
    @Test
    fun splashTypesTheIntroThenBindsTheService() {
        assertTrue(TestHost.app is App)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val intro = splash.findViewById<TextView>(R.id.splash_into_text)
        // Nothing is bound while the intro is still typing.
        assertTrue(shadowOf(TestHost.app).boundServiceConnections.isEmpty())
        // Time enough for the intro to finish typing.
        TestHost.advance(2000)
        assertEquals("Fast, Unlimited, Secure", intro.text.toString())
        assertEquals(1, shadowOf(TestHost.app).boundServiceConnections.size)
    }

    @Test
    fun mainScreenShowsTheStoredServer() {
        TestHost.pointAtStub()
        PrivateDatabase.profileDao.insertProfileList(listOf(Profile(name = "Frankfurt", host = "10.0.0.1", flag = "de")))
        val main = Robolectric.buildActivity(MasterActivity::class.java).setup().get()
        // Only the start is matched, so text after the name, such as the flag emoji, is allowed.
        TestHost.waitFor { main.findViewById<TextView>(R.id.current_server_text)?.text?.startsWith("Frankfurt") == true }
    }
}
