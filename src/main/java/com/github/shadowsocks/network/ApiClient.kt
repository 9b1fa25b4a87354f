/*
 * Builds one shared client for the app's remote API and exposes three calls on it. The constructor
 * passes a bootstrap OkHttp client, which has a 10 MiB disk cache, into a DNS-over-HTTPS resolver.
 * The main HTTP client resolves names through that resolver and sends every response through
 * DecryptInterceptor before Gson converts it. The base URL is read from DataStore once, when the
 * instance is built, so an existing instance keeps the old one. The server list and config calls
 * block the calling thread, while the IP lookup is queued and answered through its callback.
 */
package com.github.shadowsocks.network

import com.github.shadowsocks.Core
import com.github.shadowsocks.network.dns.DohProviders
import com.github.shadowsocks.network.model.CurrentNetwork
import com.github.shadowsocks.network.response.ConfigResponse
import com.github.shadowsocks.network.response.GenericResponse
import com.github.shadowsocks.network.response.ServerProfileResponse
import com.github.shadowsocks.preference.DataStore
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient {

    companion object {
        private lateinit var client: ApiClient


        /**
         * Double-checked creation: the outer check skips the lock once the client exists, and the
         * inner check under the class lock stops two racing threads from each building one.
         */
        fun getInstance(): ApiClient {
            if (!::client.isInitialized) {
                synchronized(ApiClient::class.java) {
                    if (!::client.isInitialized) client = ApiClient()
                }
            }
            return client

        }
    }



    private val service : ApiService

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, kept under the app cache directory and used only by the
     * bootstrap client.
     */
    private val appCache = Cache(File(Core.app.cacheDir, "okhttpcache"), 10 * 1024 * 1024.toLong())

    /**
     * Carries only the DoH lookups, so those answers can be cached while API responses are not.
     */
    private val bootstrapClient: OkHttpClient = OkHttpClient.Builder().
    cache(appCache).
    build()

    init {
        val decryptInterceptor = DecryptInterceptor()
        val loggingInterceptor = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC)
        val dns = DohProviders.buildCloudFlareWorking(bootstrapClient)
        // cache(null) keeps API responses out of any cache, and each of connect, read and write is
        // limited to 12 seconds.
        val httpClient = OkHttpClient.Builder()
            .addInterceptor(decryptInterceptor)
            .dns(dns)
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(12, TimeUnit.SECONDS)
            .cache(null)
            .followSslRedirects(true)
            .build()

        val retrofit = Retrofit.Builder()
            .client(httpClient)
            .baseUrl(DataStore.apiBaseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        service = retrofit.create(ApiService::class.java)
    }

    /**
     * execute() blocks until the decrypted and converted response arrives or a 12-second timeout
     * throws.
     */
    fun getServerListSync(): Response<GenericResponse<ServerProfileResponse>> =
        service.getServerList().execute()

    /**
     * The full URL comes from DataStore, and DecryptInterceptor skips decryption only if that URL
     * contains "ip-api".
     */
    fun getCurrentIp(callback: Callback<CurrentNetwork>) = service.getCurrentIp(DataStore.ipLookupUrl).enqueue(callback)


    fun getConfig(): Response<GenericResponse<ConfigResponse>> =
        service.getConfig().execute()


}
