/*
 * Types text into the view one character at a time on the main thread, each after delay ms, with
 * an optional click sound. animateText cancels any typing in progress, clears the text and calls
 * typeFrom. typeFrom posts one character and then schedules the next, until the end of the text,
 * where the listener hears onTypingEnd.
 */
package com.github.shadowsocks.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.SoundEffectConstants
import androidx.appcompat.widget.AppCompatTextView

/** A TextView that types its text one character per delay. */
class TypeWriterView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {
    /** Plays a click for each typed character. */
    var withMusic = true
    private var delay = 50L
    private var listener: TypeWriterListener? = null
    private val handler = Handler(Looper.getMainLooper())

    fun setDelay(delay: Int) {
        this.delay = delay.toLong()
    }

    fun setTypeWriterListener(listener: TypeWriterListener) {
        this.listener = listener
    }

    fun animateText(text: String) {
        // Drops pending characters from an earlier call so two texts never interleave.
        handler.removeCallbacksAndMessages(null)
        setText("")
        listener?.onTypingStart(text)
        typeFrom(text, 0)
    }

    private fun typeFrom(text: String, index: Int) {
        if (index == text.length) return listener?.onTypingEnd(text) ?: Unit
        handler.postDelayed({
            append(text[index].toString())
            if (withMusic) playSoundEffect(SoundEffectConstants.CLICK)
            listener?.onCharacterTyped(text, index)
            typeFrom(text, index + 1)
        }, delay)
    }
}
