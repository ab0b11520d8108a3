package com.dalnelin.android

/**
 * The proxy server that ServerPreference keeps (host, port and token); default() is the one used
 * while none is stored.
 */
data class ProxyServer(
    val host: String,
    val port: String,
    val token: String
) {
    companion object {
        fun default(): ProxyServer = ProxyServer(
            host = BuildConfig.DEFAULT_SERVER_HOST,
            port = BuildConfig.DEFAULT_SERVER_PORT,
            token = ""
        )
    }
}
