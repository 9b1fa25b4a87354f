/*
 * Stateless helpers: turning a two-letter country code into a flag emoji, forcing the app locale,
 * formatting byte counts in 1024-based units, and opening a share chooser with fixed text.
 */
package com.github.shadowsocks.utils

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.annotation.Keep
import java.text.DecimalFormat
import java.util.Locale
import kotlin.math.log10
import kotlin.math.pow

@Keep
object Util {
    fun countryCodeToEmoji(countryCode: String?): String {
        // Null input, or any length other than two, yields an empty string.
        if (countryCode?.length != 2) return ""
        val countryCodeFix = if (countryCode.equals("uk", true)) "gb" else countryCode
        // Maps 'A' to 'Z' onto the regional indicator symbols starting at U+1F1E6; for example,
        // 'D' gives 0x44 - 0x41 + 0x1F1E6 = U+1F1E9.
        val firstLetter = Character.codePointAt(countryCodeFix.uppercase(), 0) - 0x41 + 0x1F1E6
        val secondLetter = Character.codePointAt(countryCodeFix.uppercase(), 1) - 0x41 + 0x1F1E6

        return StringBuilder()
            .appendCodePoint(firstLetter)
            .appendCodePoint(secondLetter)
            .toString()
    }

    fun setLocale(context: Context, locale: Locale) {
        val res = context.resources
        // This also changes the JVM-wide default locale, not only this context's resources.
        Locale.setDefault(locale)
        val config = res.configuration
        val dm = res.displayMetrics
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale)
        } else {
            @Suppress("DEPRECATION")
            config.locale = locale
        }
        // The app's own resources take the locale on every version.
        @Suppress("DEPRECATION")
        res.updateConfiguration(config, dm)
    }

    fun readableFileSize(size: Long): String {
        if (size <= 0) return "0"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        // digitGroups is the base-1024 exponent: 1536 gives log10(1536) / log10(1024) ≈ 1.06,
        // truncated to 1, so 1536 / 1024 formats as "1.5 KB".
        val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
        return "${DecimalFormat("#,##0.#").format(size / 1024.0.pow(digitGroups.toDouble()))} ${units[digitGroups]}"
    }

    fun sharedWithFriends(context: Context) {

        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        val shareBody = "Install Sample Tunnel (High Speed,Secure,Unlimited) and Enjoy https://play.google.com/store/apps/details?id=com.example.sampletunnel"
        val shareSub = "Subject Here"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub)
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
        // The chooser makes the user pick a target app each time rather than using a remembered
        // default.
        context.startActivity(Intent.createChooser(shareIntent, "Share via"))
    }


}
