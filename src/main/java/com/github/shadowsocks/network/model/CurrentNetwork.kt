package com.github.shadowsocks.network.model

/** The IP lookup's answer, under its JSON names. */
data class CurrentNetwork(
    val query: String = "",
    val country: String = "",
    val countryCode: String = "",
    val isp: String = "",
)
