/*
 * Immutable settings record in which only proxies, serverAddr and serverPort must be supplied, and
 * every other field defaults to null when it is left out.
 */
package com.dalnelin.android

data class ProxyConfigResponse(
    val deviceId: String? = null,
    val deviceName: String? = null,
    val proxies: List<ProxyEntry>,
    val serverAddr: String,
    val serverPort: Int,
    val frpCredentialMode: String? = null,
    val oidcIssuer: String? = null,
    val oidcAudience: String? = null,
    val oidcScope: String? = null,
    val oidcClientId: String? = null,
    val oidcClientSecret: String? = null,
    val oidcTokenEndpointUrl: String? = null,
    val pendingIpResetCommandId: String? = null
)
