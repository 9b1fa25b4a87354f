/*
 * Declares the three GET endpoints that Retrofit turns into calls; relative paths resolve against
 * ApiClient's base URL, while getCurrentIp takes an absolute URL through @Url.
 */
package com.github.shadowsocks.network

import com.github.shadowsocks.network.model.CurrentNetwork
import com.github.shadowsocks.network.response.ConfigResponse
import com.github.shadowsocks.network.response.GenericResponse
import com.github.shadowsocks.network.response.ServerProfileResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

interface ApiService {

    @GET("ara-server-list")
    fun getServerList(): Call<GenericResponse<ServerProfileResponse>>

    /**
     * The default applies only when a Kotlin caller omits the argument.
     */
    @GET
    fun getCurrentIp(@Url url: String= "http://ip-api.com/json/"):Call<CurrentNetwork>

    @GET("ara-config")
    fun getConfig(): Call<GenericResponse<ConfigResponse>>

}
