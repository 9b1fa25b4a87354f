/*
 * Prints the main screen's server, IP, country and connect texts and saves a PNG of the screen
 * under target. To get there it launches whatever activity the package's launch intent names, then
 * the activity that one starts.
 */
package com.github.shadowsocks

import android.app.Activity
import android.graphics.Bitmap
import android.widget.TextView
import androidx.core.view.drawToBitmap
import com.aradapps.aravpn.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as its users start it, against the API stand-in: Android's part (App, the launcher
 * activity, the activities it starts, the VPN service) is played here. Not part of the test run:
 * `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
class StartApp {
    @Test
    fun start() {
        TestHost.startStub()
        // The finally block stops the stub process even when a wait times out or a launch throws.
        try {
            TestHost.pointAtStub()
            TestHost.hostVpnService()
            val app = TestHost.app
            // The launcher is resolved from the package manager, so the run follows the manifest
            // instead of naming the splash class.
            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val splash = launch(launcher.component!!.className, launcher)
            // The poll peeks until the splash has started something; nextStartedActivity then
            // takes that intent.
            TestHost.waitFor { shadowOf(splash).peekNextStartedActivity() != null }
            val intent = shadowOf(splash).nextStartedActivity
            val main = launch(intent.component!!.className, intent)
            val texts = listOf(R.id.current_server_text, R.id.current_ip_text, R.id.current_network_country,
                R.id.connect_button).map { main.findViewById<TextView>(it) }
            // The IP and country texts arrive asynchronously, so the test waits until all four
            // texts are non-empty.
            TestHost.waitFor { texts.all { it.text.isNotEmpty() } }
            for (text in texts) println("${main.resources.getResourceEntryName(text.id)}: ${text.text}")
            val png = File("target/main-screen.png")
            // NATIVE graphics mode lets drawToBitmap render real pixels. The PNG format ignores
            // the quality value of 100.
            png.outputStream().use { main.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${png.absolutePath}")
        } finally {
            TestHost.stopStub()
        }
    }

    /**
     * asSubclass makes a class name that is not an Activity fail here with ClassCastException.
     */
    private fun launch(className: String, intent: android.content.Intent): Activity =
        Robolectric.buildActivity(Class.forName(className).asSubclass(Activity::class.java), intent).setup().get()
}
