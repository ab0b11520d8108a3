/*
 * Holds one proxy's HTTP and SOCKS5 ports, its username and password, and two optional tokens that
 * default to null.
 */
package com.dalnelin.android

data class ProxyEntry(
    val httpPort: Int,
    val socks5Port: Int,
    val username: String,
    val password: String,
    val httpAuthzToken: String? = null,
    val socks5AuthzToken: String? = null
)
