package com.github.shadowsocks.network.model

/** A server as the API lists it. */
data class ServerProfile(
    val name: String = "",
    val host: String = "",
    val remotePort: Int = 8388,
    val password: String = "",
    val method: String = "aes-256-cfb",
    val flag: String = "",
)
