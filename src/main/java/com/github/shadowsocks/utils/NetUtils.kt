/*
 * Checks server and network reachability. ping sends a payload to a host over TCP or UDP on the IO
 * dispatcher and reports whether any reply arrives. isOnline checks the active network's
 * transport, and hasInternetConnected adds an HTTP request to a configured URL. Cancelling the
 * ping coroutine closes the socket, so a blocked connect or read ends with an exception.
 */
package com.github.shadowsocks.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.github.shadowsocks.preference.DataStore

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.URL

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import timber.log.Timber

object NetUtils {
    private fun pingTcp(bytes: ByteArray,
                        address: SocketAddress, continuation: CancellableContinuation<*>, timeout: Int): Boolean {
        Socket().use { socket ->
            continuation.invokeOnCancellation { socket.close() }
            socket.soTimeout = timeout
            // Connect and read are each bounded by timeout, so a silent TCP server can hold the
            // call for about twice that long.
            socket.connect(address, timeout)
            val os = socket.getOutputStream()
            os.write(bytes)
            os.flush()
            // the server counts as reachable once it sends back at least one byte
            return socket.getInputStream().read() != -1
        }
    }

    private fun pingUdp(bytes: ByteArray,
                        address: SocketAddress,
                        continuation: CancellableContinuation<*>,
                        timeout: Int): Boolean {
        DatagramSocket().use { socket ->
            continuation.invokeOnCancellation { socket.close() }
            socket.soTimeout = timeout
            socket.send(DatagramPacket(bytes, bytes.size, address))
            // A one-byte buffer is enough to see a reply. If nothing arrives within soTimeout,
            // receive throws SocketTimeoutException, an IOException that ping turns into false.
            val p = DatagramPacket(ByteArray(1), 1)
            socket.receive(p)
            return p.length > 0
        }
    }

    suspend fun ping(ip: String, port: Int, tcp: Boolean, pingData: ByteArray, timeout: Int): Boolean =
        withContext(Dispatchers.IO) {
            suspendCancellableCoroutine { cont ->
                var result = false
                try {
                    // Name resolution happens here, so an unknown host throws
                    // UnknownHostException, which is an IOException, and the result stays false.
                    val address = InetSocketAddress(InetAddress.getByName(ip), port)
                    result = if (tcp) pingTcp(pingData, address, cont, timeout) else
                        pingUdp(pingData, address, cont, timeout)
                } catch (e: IOException) {
                    Timber.e("Pinging server $ip:$port exception: $e")
                }
                // This runs after the blocking call returns on every path, so the caller always
                // gets a Boolean, false for any IOException including timeouts.
                cont.resume(result)
            }
        }
    fun isOnline(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities =
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        // Null capabilities mean there is no active network. Only these four transports count as
        // online, so a network with none of them returns false.
        if (capabilities != null) {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return true
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return true
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return true
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true
            }
        }
        return false
    }

    fun hasInternetConnected(context: Context): Boolean {
        if (isOnline(context)) {
            try {
                val url =
                    URL(DataStore.networkCheckUrl)
                val urlc: HttpURLConnection =
                    url.openConnection() as HttpURLConnection
                urlc.setRequestProperty("User-Agent", "ConnectionTest")
                urlc.setRequestProperty("Connection", "close")
                urlc.connectTimeout = 1000
                urlc.connect()

                // Only status 200 counts as connected; for example, a 204 reply gives false.
                return (urlc.responseCode == 200).also { urlc.disconnect() }
            } catch (e: IOException) {
                return false
            }
        } else {
            return false
        }

    }
}
