/*
 * Times one GET to DataStore.connectionTestUrl and publishes the outcome as LiveData.
 * testConnection publishes Testing at once, then an IO coroutine reports Success with the elapsed
 * milliseconds for a 2xx answer. Otherwise it reports Error with the HTTP code or the exception's
 * message, e.g. "Internet unavailable: SocketTimeoutException" when that message is null. retrieve
 * sends an Error to the error callback and every other status to setStatus.
 */
package com.github.shadowsocks.net

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.github.shadowsocks.preference.DataStore
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Tests the connection by timing a request to the connection-test URL. */
class HttpsTest : ViewModel() {
    sealed class Status {
        protected abstract val text: CharSequence
        open fun retrieve(setStatus: (CharSequence, Status) -> Unit, errorCallback: (CharSequence, Status) -> Unit) =
            setStatus(text, this)

        object Testing : Status() {
            override val text = "Testing…"
        }

        class Success(private val elapsed: Long) : Status() {
            override val text get() = "Success: HTTPS handshake took $elapsed ms"
        }

        class Error(private val message: String) : Status() {
            override val text get() = "Internet unavailable: $message"
            override fun retrieve(setStatus: (CharSequence, Status) -> Unit,
                                  errorCallback: (CharSequence, Status) -> Unit) = errorCallback(text, this)
        }
    }

    private val _status = MutableLiveData<Status>()
    val status: LiveData<Status> = _status

    fun testConnection() {
        // Set with value, so testConnection must be called on the main thread; the result comes
        // later through postValue from the IO thread.
        _status.value = Status.Testing
        val url = DataStore.connectionTestUrl
        viewModelScope.launch(Dispatchers.IO) {
            // Taken before the connection opens, so the time covers connecting as well as waiting
            // for the response code.
            val start = System.currentTimeMillis()
            _status.postValue(try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                try {
                    if (conn.responseCode in 200..299) Status.Success(System.currentTimeMillis() - start)
                    else Status.Error("HTTP ${conn.responseCode}")
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                Status.Error(e.message ?: e.javaClass.simpleName)
            })
        }
    }
}
