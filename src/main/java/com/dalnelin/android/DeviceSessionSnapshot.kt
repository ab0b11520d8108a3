/*
 * Holds a device session's stored fields and derives its linked state from them.
 */
package com.dalnelin.android

data class DeviceSessionSnapshot(
    val authMode: String?,
    val serverUrl: String?,
    val phoneToken: String?,
    val accessToken: String?,
    val refreshToken: String?,
    val accessTokenExpiresAtUtcMs: Long?,
    val deviceId: String?,
    val deviceName: String?
) {
    val isLegacyLinked: Boolean
        get() = false

    /**
     * Access token may be blank or expired; only mode, server URL and refresh token are checked.
     */
    val isBearerLinked: Boolean
        get() = authMode == ServerPreference.AUTH_MODE_BEARER &&
            !serverUrl.isNullOrBlank() &&
            !refreshToken.isNullOrBlank()

    val isLinked: Boolean
        get() = isBearerLinked
}
