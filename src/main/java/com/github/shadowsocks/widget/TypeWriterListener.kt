/*
 * Callbacks that a typing animation fires at start, once per character with its index, and at end.
 */
package com.github.shadowsocks.widget

interface TypeWriterListener {
    //typing events to listen
        fun onCharacterTyped(text: String, index: Int)
        fun onTypingStart(text: String)
        fun onTypingEnd(text: String)
}
