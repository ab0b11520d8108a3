/*
 * Holds five required strings as one immutable value that is compared by its contents.
 */
package com.dalnelin.android

data class PendingAccountLink(
    val serverUrl: String,
    val state: String,
    val codeVerifier: String,
    val deviceName: String,
    val redirectUri: String
)
