/*
 * Builds an OkHttp DNS-over-HTTPS resolver that sends lookups to Cloudflare's endpoint through the
 * given client and asks for IPv6 addresses alongside IPv4 ones.
 */
package com.github.shadowsocks.network.dns

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

object DohProviders {

    fun buildCloudFlareWorking(bootstrapClient: OkHttpClient): DnsOverHttps {
        return DnsOverHttps.Builder()
            .client(bootstrapClient)
            .url("https://cloudflare-dns.com/dns-query".toHttpUrl())
            .includeIPv6(true)
            .build()
    }
}
