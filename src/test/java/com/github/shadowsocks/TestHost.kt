package com.github.shadowsocks

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Looper
import androidx.work.impl.WorkManagerImpl
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.bg.VpnTunnelService
import com.github.shadowsocks.database.PrivateDatabase
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** What the tests share: the API stand-in program, and the part Android plays for the VPN service. */
object TestHost {
    /**
     * A free port is found by binding port 0 and releasing it, and the stub binds it later.
     */
    val port = ServerSocket(0).use { it.localPort }
    private var stub: Process? = null
    private var stubData: File? = null

    init {
        // Kills the stub when the JVM exits, even if no test stopped it.
        Runtime.getRuntime().addShutdownHook(Thread { stub?.destroy() })
    }

    /** Starts stubs/api/ApiStub.java (with another data folder if given) and waits until it answers. */
    fun startStub(dataDir: File? = null) {
        // The stub keeps running if it is already up on the same data folder. Otherwise it is
        // restarted.
        if (stub?.isAlive == true && stubData == dataDir) return
        stopStub()
        stubData = dataDir
        // Runs the stub source with this JVM's java, passing the port and, when given, the data
        // folder.
        stub = ProcessBuilder(listOfNotNull(File(System.getProperty("java.home"), "bin/java").path,
            "stubs/api/ApiStub.java", port.toString(), dataDir?.path)).inheritIO().start()
        val deadline = System.currentTimeMillis() + 30000
        // The stub is ready once a TCP connect succeeds. Startup fails after 30 s or as soon as
        // the process dies.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < deadline && stub!!.isAlive) { "API stand-in did not start" }
            Thread.sleep(100)
        }
    }

    fun stopStub() {
        stub?.run { destroy(); waitFor() }
        stub = null
    }

    /** Points the app's URL settings at the stand-in. */
    fun pointAtStub() {
        DataStore.apiBaseUrl = "http://127.0.0.1:$port/v2/"
        DataStore.ipLookupUrl = "http://127.0.0.1:$port/ip-api/json/"
        DataStore.networkCheckUrl = "http://127.0.0.1:$port/"
        DataStore.connectionTestUrl = "http://127.0.0.1:$port/generate_204"
    }

    val app: Application get() = RuntimeEnvironment.getApplication()
    private var service: ServiceController<VpnTunnelService>? = null
    /**
     * Connections already paired with their started-service entries.
     */
    private val seenBinds = mutableSetOf<ServiceConnection>()

    /** Android's part: binding reaches a real VPN service, created once. */
    fun hostVpnService() {
        val controller = Robolectric.buildService(VpnTunnelService::class.java).create()
        service = controller
        // A new service must not treat binds seen by the previous one as matched.
        seenBinds.clear()
        val intent = Intent(app, VpnTunnelService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, VpnTunnelService::class.java),
            controller.get().onBind(intent))
    }

    /** The hosted service's state, as its binder reports it. */
    val serviceState get() = BaseService.State.values()[(service!!.get().onBind(null) as IShadowsocksService).state]

    /**
     * Runs the main looper (its clock 10 ms a turn), handing started-service intents to the service,
     * until the condition holds.
     */
    fun waitFor(timeoutMs: Long = 15000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Robolectric lists each bind among the started services too: those are skipped.
            var binds = shadowOf(app).boundServiceConnections.count { seenBinds.add(it) }
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                // Intents for other services are taken off the queue and dropped.
                if (intent.component?.className != VpnTunnelService::class.java.name) continue
                // Each new bind uses up one entry. Every other entry reaches the service, always
                // with startId 1.
                if (binds > 0) binds-- else service?.withIntent(intent)?.startCommand(0, 1)
            }
            // Each turn runs 10 ms of looper time, then sleeps 5 ms so worker threads can
            // progress. The timeout counts real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(5)
        }
    }

    /** The API stand-in running with the app pointed at it, the VPN service hosted, and its servers stored. */
    fun storeServers() {
        startStub()
        pointAtStub()
        hostVpnService()
        // Tests rely on this order and on these names, hosts, ports and flags, for example the
        // second entry being New York.
        PrivateDatabase.profileDao.insertProfileList(listOf(
            Profile(name = "Frankfurt", host = "127.0.0.1", remotePort = 18388, flag = "de"),
            Profile(name = "New York", host = "localhost", remotePort = 18389, flag = "us"),
            Profile(name = "Unreachable", host = "127.0.0.2", remotePort = 18390, flag = "us")))
    }

    /** The stand-in's servers stored as profiles, [selected] chosen (if given), and the main screen bound to the VPN service. */
    fun launchMain(selected: String? = "Frankfurt"): MasterActivity {
        storeServers()
        // Switched before the activity is built, so the screen starts on that profile.
        if (selected != null) Core.switchProfile(ProfileManager.getActiveProfiles()!!.first { it.name == selected }.id)
        return mainScreen().get()
    }

    /** The main screen over what is stored now, once the VPN service has told it Stopped. */
    fun mainScreen(intent: Intent? = null) = Robolectric.buildActivity(MasterActivity::class.java, intent).setup()
        .also { waitFor { it.get().state == BaseService.State.Stopped } }

    /** Lets the main looper's clock run on, in steps of 10 ms. */
    fun advance(ms: Long) = repeat((ms / 10).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }
}

/** WorkManager keeps its instance in statics, which outlive a test's app: the next app starts a new one. */
abstract class AppTest {
    @After
    fun forgetWorkManager() = listOf("sDefaultInstance", "sDelegatedInstance").forEach {
        // Clears both static instances so the next test's app sets WorkManager up afresh.
        WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }
}
