/*
 * Lets the activity content draw edge to edge and pads it by the status bar insets alone. It then
 * passes on insets with the status bar part zeroed, so descendants do not pad for it again.
 * Navigation bar insets are copied through unchanged. setup attaches the listener and turns off
 * system-window fitting.
 */
package com.github.shadowsocks.widget

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

object ListHolderListener : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
        view.setPadding(
            statusBarInsets.left,
            statusBarInsets.top,
            statusBarInsets.right,
            statusBarInsets.bottom
        )
        // The status bar insets are consumed here, while the navigation bar insets are set back
        // explicitly from the incoming value.
        return WindowInsetsCompat.Builder(insets).apply {
            setInsets(
                WindowInsetsCompat.Type.statusBars(),
                Insets.NONE
            )
            setInsets(
                WindowInsetsCompat.Type.navigationBars(),
                insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            )
        }.build()
    }

    /**
     * Pads the activity content by the status bar insets and lets it draw behind the system bars.
     */
    fun setup(activity: AppCompatActivity) {
        ViewCompat.setOnApplyWindowInsetsListener(activity.findViewById(android.R.id.content), this)
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    }
}
