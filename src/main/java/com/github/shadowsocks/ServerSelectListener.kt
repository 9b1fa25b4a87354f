/*
 * Implemented by ProfilesFragment's host activity, which is told each server picked.
 */
package com.github.shadowsocks

interface ServerSelectListener {
    fun onServerSelect(serverName: String, flag: String?)
}
