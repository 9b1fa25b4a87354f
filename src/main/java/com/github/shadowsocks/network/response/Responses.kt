package com.github.shadowsocks.network.response

import com.github.shadowsocks.network.model.Config
import com.github.shadowsocks.network.model.ServerProfile

/** The API's envelope; data arrives encrypted and DecryptInterceptor puts it back as JSON. */
data class GenericResponse<T>(val statusCode: Int = 0, val data: T)

data class ServerProfileResponse(val serverList: List<ServerProfile> = emptyList())

/**
 * config may be null, so callers must handle a missing config.
 */
data class ConfigResponse(val config: Config? = null)
