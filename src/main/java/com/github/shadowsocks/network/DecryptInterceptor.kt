/*
 * Rewrites API responses whose "data" field is an encrypted string into plain JSON before Retrofit
 * reads them. For each request whose URL lacks "ip-api", the body is peeked and parsed as
 * GenericResponse<String>, and its data is decrypted through CryptoHandler. A new body is then
 * built with the original statusCode and the decrypted object. Malformed outer JSON gets a fresh
 * body made from the copied text; all other failures return the response unchanged.
 */
package com.github.shadowsocks.network

import com.github.shadowsocks.network.response.GenericResponse
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONException
import org.json.JSONObject

class DecryptInterceptor: Interceptor {
    private var gson: Gson =
        Gson()
    private val APPLICATION_JSON: MediaType = "application/json; charset=utf-8".toMediaType()


    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val requestPath = chain.request().url.toString()
        // The check runs on the whole URL, query string included.
        if (!requestPath.contains("ip-api")) {

            // peekBody copies the whole body without consuming it, so the untouched response can
            // still be returned afterwards.
            val responseString = response.peekBody(Long.MAX_VALUE).string()
            // Failed and bodiless responses pass through unchanged.
            if (!response.isSuccessful || response.body == null) return response
            try {

                val dataType: Type = object : TypeToken<GenericResponse<String>>() {}.type
                // An empty body makes Gson return null, so the resulting NullPointerException
                // falls into the generic catch.
                val api = gson.fromJson<GenericResponse<String>>(responseString, dataType)
                val data: String? = decryptData(api.data)
                // Null or empty plaintext leaves the response as it was.
                if (data != null && data.isNotEmpty()) {
                    // The plaintext must be a JSON object; an array or other text throws
                    // JSONException, which is logged before the original response is returned.
                    val json = JSONObject(data)
                    val dataDecrypted = JSONObject()
                    dataDecrypted.put("statusCode", api.statusCode)
                    dataDecrypted.put("data", json)
                    // The rebuilt body keeps the original content type.
                    val resBody: ResponseBody = dataDecrypted.toString().toResponseBody(
                        response.body!!.contentType()
                    )
                    return response.newBuilder().body(resBody).build()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                // Return the original response in case of a JSON exception
                return response.newBuilder().body(responseString.toResponseBody(APPLICATION_JSON)).build()
            } catch (e: Exception) {
                // Data that is short, not Base64 or fails its tag: the original response is kept
                e.printStackTrace()
            }
        }


        return response

    }




    /**
     * The shown getInstance never returns null, so null here comes only from a null result of
     * getDecrypt.
     */
    private fun decryptData(data: String): String? {
        return CryptoHandler.getInstance()?.getDecrypt(data)

    }


}
