/*
 * Robolectric tests that check smaller parts one at a time: the reminder's WorkManager delay, the
 * plugin fire broadcast and its Settings intents, Util's flag and size helpers, NetUtils.ping over
 * TCP and UDP, decryption of the API's payload and DecryptInterceptor, TypeWriterView's timed
 * typing, and ListHolderListener's inset padding. The two plugin tests get their profile from
 * storeServer, which runs TestHost.storeServers and returns the profile stored on 127.0.0.1.
 * Time-based checks move the main looper's clock with TestHost.advance or waitFor, so they depend
 * on that clock rather than on wall time.
 */
package com.github.shadowsocks

import android.content.Intent
import android.view.View
import androidx.core.graphics.Insets
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.network.CryptoHandler
import com.github.shadowsocks.network.DecryptInterceptor
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.tasker.Settings
import com.github.shadowsocks.utils.NetUtils
import com.github.shadowsocks.utils.Util
import com.github.shadowsocks.widget.ListHolderListener
import com.github.shadowsocks.widget.TypeWriterListener
import com.github.shadowsocks.widget.TypeWriterView
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import java.time.LocalDateTime
import java.time.LocalTime
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PartsTest : AppTest() {
    @Test
    fun reminderRunsOnceThenWaitsForHalfPastEight() {
        // The reminder is looked up as the unique work named "reminder". Its delay is read from
        // WorkManager's own database rather than from WorkInfo.
        val workManager = WorkManagerImpl.getInstance(TestHost.app)
        // the delay of the pending reminder, read on a thread of its own (Room refuses the main thread)
        val pendingDelay = {
            var delay: Long? = null
            thread {
                // singleOrNull gives null when no spec, or more than one, is ENQUEUED. That keeps
                // the wait below polling until exactly one reminder is pending.
                val ids = workManager.getWorkInfosForUniqueWork("reminder").get().map { it.id.toString() }
                delay = workManager.workDatabase.workSpecDao().getWorkSpecs(ids)
                    .singleOrNull { it.state == WorkInfo.State.ENQUEUED }?.initialDelay
            }.join()
            delay
        }
        // A missing or zero delay keeps waiting, so only a reminder scheduled ahead of now ends
        // the wait.
        TestHost.waitFor { (pendingDelay() ?: 0) > 0 }
        val now = LocalDateTime.now()
        // The expected target is the next 08:30 local time. For example, at 09:00 it falls on the
        // next day, 23.5 hours ahead; at 07:00 it is 1.5 hours ahead.
        var at = now.toLocalDate().atTime(LocalTime.of(8, 30))
        if (!now.isBefore(at)) at = at.plusDays(1)
        // The 60 000 ms tolerance covers the gap between when the work was scheduled and when
        // "now" was read here.
        assertEquals(Duration.between(now, at).toMillis().toDouble(), pendingDelay()!!.toDouble(), 60_000.0)
    }

    private fun storeServer(): Profile {
        TestHost.storeServers()
        return ProfileManager.getProfileByHost("127.0.0.1")!!
    }

    /**
     * Sends the plugin FIRE_SETTING broadcast with the bundle under the plugin's BUNDLE extra.
     */
    private fun fire(bundle: android.os.Bundle) = TestHost.app.sendBroadcast(
        Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
            .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle))

    @Test
    fun taskerFireSwitchesTheServiceWithItsProfile() {
        val profile = storeServer()
        // profile_id is passed as an Int here and as a Long when switching off. The test expects
        // both fires to take effect.
        fire(bundleOf("switch_on" to true, "profile_id" to profile.id.toInt()))
        TestHost.waitFor { TestHost.serviceState == BaseService.State.Connected }
        assertEquals(profile.id, DataStore.profileId)
        fire(bundleOf("switch_on" to false, "profile_id" to profile.id))
        TestHost.waitFor { TestHost.serviceState == BaseService.State.Stopped }
    }

    @Test
    fun taskerSettingsGiveTheirBundleAndBlurb() {
        val profile = storeServer()
        // The blurb is the text the settings put into the BLURB extra of the intent they build.
        val blurb = { settings: Settings -> settings.toIntent(TestHost.app).getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB") }
        val on = Settings.fromIntent(Intent().putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE",
            bundleOf("switch_on" to true, "profile_id" to profile.id)))
        assertEquals("Switch on: Frankfurt", blurb(on))
        // The bundle written back keeps profile_id readable with getLong.
        val back = on.toIntent(TestHost.app).getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE")!!
        assertEquals(profile.id, back.getLong("profile_id"))
        assertEquals("Switch off: Frankfurt", blurb(Settings(bundleOf("switch_on" to false, "profile_id" to profile.id.toInt()))))
        // A null bundle gives the plain "Switch on" blurb. switch_on false with an id no stored
        // profile has gives "Stop".
        assertEquals("Switch on", blurb(Settings(null)))
        assertEquals("Stop", blurb(Settings(bundleOf("switch_on" to false, "profile_id" to 999L))))
    }

    @Test
    fun utilFlagsAndSizes() {
        assertEquals("\uD83C\uDDFA\uD83C\uDDF8", Util.countryCodeToEmoji("us"))
        assertEquals("\uD83C\uDDEC\uD83C\uDDE7", Util.countryCodeToEmoji("uk"))
        // Codes that are not two letters, such as "usa", and null both give an empty string.
        assertEquals("", Util.countryCodeToEmoji("usa"))
        assertEquals("", Util.countryCodeToEmoji(null))
        assertEquals("0", Util.readableFileSize(0))
        // 1536 = 1.5 × 1024, so sizes step by 1024 per unit.
        assertEquals("1.5 KB", Util.readableFileSize(1536))
    }

    @Test
    fun pingOverTcpAndUdp() = runBlocking {
        // Port 18388 is the remotePort of the profile stored on 127.0.0.1.
        TestHost.startStub() // echoes on the local servers' ports
        val udp = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
        // A one-shot UDP echo: it receives a single datagram of up to 64 bytes, sends it back to
        // its sender, and the thread ends. As a daemon it cannot keep the JVM alive.
        thread(isDaemon = true) {
            val packet = DatagramPacket(ByteArray(64), 64)
            udp.receive(packet)
            udp.send(DatagramPacket(packet.data, packet.length, packet.socketAddress))
        }
        // Binding an ephemeral port and closing it at once leaves a port with no listener for the
        // failing pings.
        val closed = ServerSocket(0).use { it.localPort }
        assertTrue(NetUtils.ping("127.0.0.1", 18388, true, byteArrayOf(1), 1000))
        assertTrue(NetUtils.ping("127.0.0.1", udp.localPort, false, byteArrayOf(1), 1000))
        assertFalse(NetUtils.ping("127.0.0.1", closed, true, byteArrayOf(1), 1000))
        // With nothing echoing on the closed port, the UDP ping has to fail within its 300 ms
        // timeout.
        assertFalse(NetUtils.ping("127.0.0.1", closed, false, byteArrayOf(1), 300))
        udp.close()
    }

    @Test
    fun decryptsWhatTheApiEncryptsAndPassesOnWhatItCannot() {
        TestHost.startStub()
        // The server list is fetched raw, with no interceptor, and its data field is pulled out by
        // regex.
        val body = URL("http://127.0.0.1:${TestHost.port}/v2/ara-server-list").readText()
        val data = Regex("\"data\":\"([^\"]+)\"").find(body)!!.groupValues[1]
        // Decrypting that field must give back the stub's servers.json exactly, apart from
        // surrounding whitespace.
        assertEquals(File("stubs/api/servers.json").readText().trim(), CryptoHandler.getInstance()!!.getDecrypt(data))

        val short = """{"statusCode":200,"data":"short"}"""
        // The second interceptor answers every request itself with the short body.
        // DecryptInterceptor therefore sees data it cannot decrypt, and the test expects the body
        // to come through unchanged.
        val client = OkHttpClient.Builder().addInterceptor(DecryptInterceptor()).addInterceptor { chain ->
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(short.toResponseBody()).build()
        }.build()
        assertEquals(short, client.newCall(Request.Builder().url("http://127.0.0.1/v2/ara-config").build()).execute().body!!.string())
    }

    @Test
    fun typeWriterTypesWithItsListener() {
        val calls = mutableListOf<String>()
        val view = TypeWriterView(TestHost.app)
        view.setDelay(20)
        view.setTypeWriterListener(object : TypeWriterListener {
            override fun onTypingStart(text: String) { calls += "start $text" }
            override fun onCharacterTyped(text: String, index: Int) { calls += "typed $index" }
            override fun onTypingEnd(text: String) { calls += "end $text" }
        })
        view.animateText("abc")
        // At 30 ms of looper time with a 20 ms delay, one character has appeared. By 130 ms all
        // three have, and the listener has been called at start, once for each index from 0 to 2,
        // and at the end, in that order.
        TestHost.advance(30)
        assertEquals("a", view.text.toString())
        TestHost.advance(100)
        assertEquals("abc", view.text.toString())
        assertEquals(listOf("start abc", "typed 0", "typed 1", "typed 2", "end abc"), calls)
    }

    @Test
    fun listHolderPadsByTheStatusBar() {
        // Any real activity supplies the content view; SplashActivity is used for that.
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ListHolderListener.setup(activity)
        val content = activity.findViewById<View>(android.R.id.content)
        val insets = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 48, 0, 0)).build()
        // A 48 px status-bar inset dispatched to the content view becomes its top padding, and the
        // insets handed back have the status bars consumed.
        val left = ViewCompat.dispatchApplyWindowInsets(content, insets)
        assertEquals(48, content.paddingTop)
        assertEquals(Insets.NONE, left.getInsets(WindowInsetsCompat.Type.statusBars()))
    }
}
