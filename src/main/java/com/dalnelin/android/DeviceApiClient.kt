/*
 * Links this device to a user account through an OAuth authorization-code flow with a PKCE
 * challenge, then makes authenticated calls to the device API with the resulting bearer session.
 * beginAccountLogin creates a random state and code verifier, saves them as a pending link in
 * ServerPreference and opens the browser; completeAccountLogin checks the callback against that
 * pending record, exchanges the code for tokens, bootstraps the device and stores the session.
 * Later calls go through executeRequest, which reads the stored session, gets a current access
 * token from getValidAccessToken (refreshing under a shared mutex when needed) and turns HTTP
 * failures into localized messages plus flags telling callers whether to drop the session or stop
 * the proxy runtime. beginAccountLogin must run before completeAccountLogin, because completion
 * only works while the pending record exists.
 */
package com.dalnelin.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.net.HttpURLConnection
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.TimeUnit

/**
 * Tokens, server URL and the pending link all live in ServerPreference, so separate instances see
 * the same session, while the public IP cache belongs to one instance only.
 */
class DeviceApiClient(
    private val context: Context,
    private val preference: ServerPreference = ServerPreference.getInstance(context)
) {
    /**
     * These 10-second connect and read timeouts cover every call made here, including the token
     * endpoint, bootstrap and the public IP lookup.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    private val secureRandom = SecureRandom()
    /**
     * Written without synchronization and also stores failed lookups (null address), so a failure
     * is not retried until the cache period ends.
     */
    private var publicIpCache: CachedPublicIp? = null

    suspend fun hasLinkedSession(): Boolean {
        return preference.hasLinkedSession()
    }

    /**
     * Returns failure with the browser-unavailable message when the server URL can't be normalized
     * or the authorize URI can't be built; success only means the browser was launched, not that
     * the login finished.
     */
    suspend fun beginAccountLogin(
        activity: Activity,
        rawServerUrl: String,
        requestedDeviceName: String?
    ): Result<Unit> {
        val serverUrl = normalizeServerUrl(rawServerUrl)
            ?: return Result.failure(IllegalArgumentException(context.getString(R.string.browser_unavailable_message)))
        val deviceName = resolveDeviceName(requestedDeviceName)
        // 24 random bytes encode to exactly 32 unpadded URL-safe Base64 characters; the 64-byte
        // verifier on the next line encodes to 86 characters (21 full 3-byte groups give 84, and
        // the last byte adds 2).
        val state = generateUrlSafeToken(24)
        val codeVerifier = generateUrlSafeToken(64)
        // The challenge is the URL-safe Base64 SHA-256 of the verifier, which is what the "S256"
        // method named in buildAuthorizeUri promises; only the verifier is stored, for the later
        // token exchange.
        val codeChallenge = sha256UrlSafe(codeVerifier)
        val installationId = preference.getOrCreateInstallationId()
        val redirectUri = resolveRedirectUri(serverUrl)

        // Saved before the browser opens so the callback can find the state, verifier and redirect
        // URI; a pending link saved earlier is presumably replaced, since one record is read back
        // on completion.
        preference.savePendingAccountLink(
            serverUrl = serverUrl,
            state = state,
            codeVerifier = codeVerifier,
            deviceName = deviceName,
            redirectUri = redirectUri
        )

        val authorizeUri = buildAuthorizeUri(
            serverUrl = serverUrl,
            redirectUri = redirectUri,
            state = state,
            codeChallenge = codeChallenge,
            installationId = installationId,
            deviceName = deviceName
        ) ?: return Result.failure(IllegalArgumentException(context.getString(R.string.browser_unavailable_message)))

        val intent = Intent(Intent.ACTION_VIEW, authorizeUri).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            // NEW_TASK lets the browser open in its own task instead of on top of this activity's
            // back stack.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // Starting the activity fails when no app can handle the URI; the pending record is then
        // removed so a later callback can't complete a login that never began.
        return try {
            activity.startActivity(intent)
            Result.success(Unit)
        } catch (e: Exception) {
            preference.clearPendingAccountLink()
            Result.failure(IllegalStateException(context.getString(R.string.browser_unavailable_message), e))
        }
    }

    /**
     * The checks run in a fixed order: missing pending record, missing URI, provider error, state
     * mismatch, missing code, token exchange, incomplete tokens, device bootstrap, and only then
     * is the session saved. Runs on the IO dispatcher because the exchange and bootstrap calls
     * block.
     */
    suspend fun completeAccountLogin(callbackUri: Uri?): AccountLinkResult = withContext(Dispatchers.IO) {
        val currentSession = preference.readSession()
        // With no pending record there is nothing to check the callback against, so an existing
        // linked session is reported as success and anything else as an expired login; nothing is
        // cleared on this path.
        val pending = preference.readPendingAccountLink()
            ?: return@withContext if (currentSession.isLinked) {
                Log.i(TAG, "OAuth callback received without pending state, but an authenticated session already exists.")
                AccountLinkResult.Success
            } else {
                Log.w(TAG, "OAuth callback failed: pending account link is missing and no authenticated session exists.")
                AccountLinkResult.Failure(context.getString(R.string.account_login_expired_message))
            }

        // When a linked session exists this returns success and leaves the pending record in
        // place; only the failure branch clears it.
        if (callbackUri == null) {
            if (currentSession.isLinked) {
                Log.i(TAG, "OAuth callback invoked without URI data, but an authenticated session already exists.")
                return@withContext AccountLinkResult.Success
            }

            Log.w(TAG, "OAuth callback failed: intent data URI is null.")
            preference.clearPendingAccountLink()
            return@withContext AccountLinkResult.Failure(context.getString(R.string.account_login_expired_message))
        }

        // The query carries the authorization code, so only the URI without it is logged.
        Log.i(
            TAG,
            "OAuth callback received. uri=${callbackUri.buildUpon().clearQuery().build()} pendingRedirect=${pending.redirectUri} " +
                "pendingState=${pending.state.take(8)} callbackState=${callbackUri.getQueryParameter("state")?.take(8)}"
        )

        // A provider error is handled before the state check, so an error callback ends as
        // "interrupted" even when its state would not match.
        val error = callbackUri.getQueryParameter("error")
        if (!error.isNullOrBlank()) {
            Log.w(TAG, "OAuth callback interrupted by provider error='$error'.")
            preference.clearPendingAccountLink()
            return@withContext AccountLinkResult.Failure(context.getString(R.string.login_interrupted_message))
        }

        // The comparison is exact and case-sensitive; a missing state parameter is null, which
        // never equals the stored state, so it fails like any mismatch.
        val returnedState = callbackUri.getQueryParameter("state")
        if (!returnedState.equals(pending.state, ignoreCase = false)) {
            Log.w(
                TAG,
                "OAuth callback failed: state mismatch. expected=${pending.state.take(8)} actual=${returnedState?.take(8)}"
            )
            preference.clearPendingAccountLink()
            return@withContext AccountLinkResult.Failure(context.getString(R.string.account_login_expired_message))
        }

        val authorizationCode = callbackUri.getQueryParameter("code")
        if (authorizationCode.isNullOrBlank()) {
            Log.w(TAG, "OAuth callback failed: authorization code is missing.")
            preference.clearPendingAccountLink()
            return@withContext AccountLinkResult.Failure(context.getString(R.string.login_interrupted_message))
        }

        // The server URL, verifier and redirect URI all come from the pending record rather than
        // the callback, so the redirect_uri in the token request is the one sent to the authorize
        // endpoint.
        val tokenExchangeResult = exchangeAuthorizationCode(
            serverUrl = pending.serverUrl,
            code = authorizationCode,
            codeVerifier = pending.codeVerifier,
            redirectUri = pending.redirectUri
        )

        when (tokenExchangeResult) {
            is DeviceApiResult.Success -> {
                val tokenResponse = tokenExchangeResult.value
                // A refresh token is required here because getValidAccessToken clears the session
                // when none is stored, so a session without one would fail once the access token
                // expires.
                if (tokenResponse.accessToken.isBlank() || tokenResponse.refreshToken.isNullOrBlank()) {
                    Log.w(TAG, "OAuth token exchange returned an incomplete token payload.")
                    preference.clearPendingAccountLink()
                    return@withContext AccountLinkResult.Failure(context.getString(R.string.generic_service_unavailable))
                }

                // The new access token is passed directly instead of going through executeRequest,
                // because that path reads the stored session and nothing is saved until bootstrap
                // succeeds.
                val bootstrapResult = bootstrapPhoneSession(
                    serverUrl = pending.serverUrl,
                    accessToken = tokenResponse.accessToken,
                    deviceName = pending.deviceName
                )
                if (bootstrapResult !is DeviceApiResult.Success) {
                    val failure = bootstrapResult as DeviceApiResult.Failure
                    Log.w(
                        TAG,
                        "Device bootstrap failed after OAuth token exchange. status=${failure.statusCode} message='${failure.message}'."
                    )
                    preference.clearPendingAccountLink()
                    return@withContext AccountLinkResult.Failure(failure.message)
                }

                // expires_in is in seconds and defaults to one hour; for example, expires_in of
                // 1800 gives an expiry of now plus 1,800,000 ms.
                val accessTokenExpiryUtcMs = System.currentTimeMillis() + ((tokenResponse.expiresIn ?: 3600L) * 1000L)
                val bootstrapResponse = bootstrapResult.value
                // The device name the server returns wins over the locally chosen one, which is
                // only a fallback.
                preference.saveBearerSession(
                    serverUrl = pending.serverUrl,
                    accessToken = tokenResponse.accessToken,
                    refreshToken = tokenResponse.refreshToken,
                    accessTokenExpiresAtUtcMs = accessTokenExpiryUtcMs,
                    deviceId = bootstrapResponse.deviceId,
                    deviceName = bootstrapResponse.deviceName ?: pending.deviceName
                )
                // Cleared only after the session is saved, so the pending data is still there
                // while the session is written.
                preference.clearPendingAccountLink()
                Log.i(TAG, "OAuth callback completed successfully and bearer session was stored.")
                AccountLinkResult.Success
            }

            is DeviceApiResult.Failure -> {
                Log.w(
                    TAG,
                    "OAuth token exchange failed. status=${tokenExchangeResult.statusCode} message='${tokenExchangeResult.message}'."
                )
                preference.clearPendingAccountLink()
                AccountLinkResult.Failure(tokenExchangeResult.message)
            }
        }
    }

    /**
     * A successful response is closed by use after its body is read. A null body or a parse error
     * both give the generic message; each successful parse also updates the stored device
     * identity.
     */
    suspend fun fetchProxyConfig(): DeviceApiResult<ProxyConfigResponse> = withContext(Dispatchers.IO) {
        when (val response = executeRequest(path = "/api/device/config", method = "GET")) {
            is DeviceApiResult.Failure -> response
            is DeviceApiResult.Success -> {
                response.value.use { http ->
                    val payload = http.body?.string()
                        ?: return@use DeviceApiResult.Failure(context.getString(R.string.generic_service_unavailable))
                    try {
                        // For an empty body Gson returns null, and the null dereference on the
                        // next line throws into the catch below, so it also ends as the generic
                        // failure.
                        val parsed = gson.fromJson(payload, ProxyConfigResponse::class.java)
                        preference.updateLinkedDeviceIdentity(parsed.deviceId, parsed.deviceName)
                        DeviceApiResult.Success(parsed)
                    } catch (_: Exception) {
                        DeviceApiResult.Failure(context.getString(R.string.generic_service_unavailable))
                    }
                }
            }
        }
    }

    /**
     * Looks up the public address first, which may make a blocking network call unless a lookup
     * from the last five minutes is cached; a null address is still sent as a heartbeat.
     */
    suspend fun sendHeartbeat(): DeviceApiResult<Unit> = withContext(Dispatchers.IO) {
        val requestBody = gson.toJson(DeviceHeartbeatPayload(publicIpAddress = resolvePublicIpAddress()))
            .toRequestBody(jsonMediaType)

        when (val response = executeRequest(path = "/api/device/heartbeat", method = "POST", body = requestBody)) {
            is DeviceApiResult.Failure -> response
            is DeviceApiResult.Success -> {
                // Only the status matters here, so the successful response is closed without
                // reading its body.
                response.value.close()
                DeviceApiResult.Success(Unit)
            }
        }
    }

    suspend fun acknowledgeIpReset(
        commandId: String,
        success: Boolean? = null,
        message: String? = null
    ): DeviceApiResult<Unit> = withContext(Dispatchers.IO) {
        // Gson leaves out null properties by default, so when success or message is null that
        // field is missing from the JSON rather than sent as null.
        val requestBody = gson.toJson(
            DeviceIpResetAckPayload(
                commandId = commandId,
                success = success,
                message = message
            )
        ).toRequestBody(jsonMediaType)

        when (val response = executeRequest(path = "/api/device/ip-reset/ack", method = "POST", body = requestBody)) {
            is DeviceApiResult.Failure -> response
            is DeviceApiResult.Success -> {
                response.value.close()
                DeviceApiResult.Success(Unit)
            }
        }
    }

    /**
     * Registers this phone with the server using the access token just obtained. The device info
     * string combines manufacturer, model and Android release.
     */
    private suspend fun bootstrapPhoneSession(
        serverUrl: String,
        accessToken: String,
        deviceName: String
    ): DeviceApiResult<DeviceBootstrapResponse> {
        val payload = gson.toJson(
            DeviceBootstrapPayload(
                deviceType = PhoneDeviceType,
                deviceName = deviceName,
                deviceInfo = buildDeviceInfo()
            )
        )

        return executeJsonRequest(
            request = Request.Builder()
                .url(serverUrl.trimEnd('/') + "/api/device/bootstrap")
                .header("Authorization", "Bearer $accessToken")
                .post(payload.toRequestBody(jsonMediaType))
                .build(),
            parser = { responseText -> gson.fromJson(responseText, DeviceBootstrapResponse::class.java) }
        )
    }

    /**
     * Only client_id identifies the client, with no secret; the server ties the code to the
     * earlier challenge through code_verifier.
     */
    private suspend fun exchangeAuthorizationCode(
        serverUrl: String,
        code: String,
        codeVerifier: String,
        redirectUri: String
    ): DeviceApiResult<OidcTokenResponse> {
        val formRequest = Request.Builder()
            .url(serverUrl.trimEnd('/') + "/connect/token")
            .post(
                FormBody.Builder()
                    .add("grant_type", "authorization_code")
                    .add("client_id", AndroidClientId)
                    .add("redirect_uri", redirectUri)
                    .add("code", code)
                    .add("code_verifier", codeVerifier)
                    .build()
            )
            .build()

        return executeJsonRequest(
            request = formRequest,
            parser = { responseText -> gson.fromJson(responseText, OidcTokenResponse::class.java) }
        )
    }

    /**
     * Uses the same token endpoint as the code exchange; the response may or may not carry a new
     * refresh token, which getValidAccessToken handles.
     */
    private suspend fun refreshAccessToken(
        serverUrl: String,
        refreshToken: String
    ): DeviceApiResult<OidcTokenResponse> {
        val formRequest = Request.Builder()
            .url(serverUrl.trimEnd('/') + "/connect/token")
            .post(
                FormBody.Builder()
                    .add("grant_type", "refresh_token")
                    .add("client_id", AndroidClientId)
                    .add("refresh_token", refreshToken)
                    .build()
            )
            .build()

        return executeJsonRequest(
            request = formRequest,
            parser = { responseText -> gson.fromJson(responseText, OidcTokenResponse::class.java) }
        )
    }

    /**
     * Returns the still-open Response on success, so every caller must close it. On a non-2xx
     * status the body is read and the response closed here, and the Failure carries the status, a
     * mapped message and two flags.
     */
    private suspend fun executeRequest(
        path: String,
        method: String,
        body: okhttp3.RequestBody? = null
    ): DeviceApiResult<Response> {
        val session = preference.readSession()
        // A missing or blank server URL fails with the generic message and, unlike the next check,
        // does not ask the caller to clear the session.
        val serverUrl = session.serverUrl?.takeIf { it.isNotBlank() }
            ?: return DeviceApiResult.Failure(context.getString(R.string.generic_service_unavailable))

        // The Failure tells the caller to clear the session, but nothing in preference is erased
        // on this path.
        if (!session.isBearerLinked) {
            return DeviceApiResult.Failure(
                message = context.getString(R.string.session_expired_message),
                clearSession = true
            )
        }

        val accessToken = when (val validTokenResult = getValidAccessToken(session)) {
            is DeviceApiResult.Failure -> return validTokenResult
            is DeviceApiResult.Success -> validTokenResult.value
        }

        val requestBuilder = Request.Builder()
            .url(serverUrl.trimEnd('/') + path)
            .header("Authorization", "Bearer $accessToken")

        // Only GET and POST are supported; a POST with no body sends an empty one, because OkHttp
        // refuses a POST without a request body.
        val request = when (method) {
            "GET" -> requestBuilder.get().build()
            "POST" -> requestBuilder.post(body ?: ByteArray(0).toRequestBody()).build()
            else -> return DeviceApiResult.Failure(context.getString(R.string.generic_service_unavailable))
        }

        return try {
            val response = httpClient.newCall(request).execute()
            if (response.isSuccessful) {
                DeviceApiResult.Success(response)
            } else {
                val responseBody = response.body?.string().orEmpty()
                response.close()
                // The order matters: a 401 whose body signals a suspended account or an ended
                // trial keeps the stored session and sets stopProxyRuntime. For example, 401 with
                // error "account_suspended" is blocked and kept, while a plain 401 clears the
                // session; 402 and 403 stop the runtime but never clear it.
                val accountStateBlocked = isPolicyOrCapacityFailure(response.code, responseBody)
                val shouldClearSession = response.code == HttpURLConnection.HTTP_UNAUTHORIZED && !accountStateBlocked
                if (shouldClearSession) {
                    preference.clear()
                }
                DeviceApiResult.Failure(
                    message = mapHttpError(response.code, responseBody),
                    statusCode = response.code,
                    clearSession = shouldClearSession,
                    stopProxyRuntime = accountStateBlocked
                )
            }
        } catch (_: Exception) {
            // Network and IO exceptions, including those while reading the error body, become the
            // connection-error message with no status code or flags.
            DeviceApiResult.Failure(context.getString(R.string.generic_connection_error))
        }
    }

    /**
     * A token that is still usable is returned without taking the lock; otherwise the session is
     * read again under the mutex, because another caller may have refreshed it while this one
     * waited.
     */
    private suspend fun getValidAccessToken(session: DeviceSessionSnapshot): DeviceApiResult<String> {
        val currentToken = session.getUsableAccessToken()
        if (currentToken != null) {
            return DeviceApiResult.Success(currentToken)
        }

        tokenRefreshMutex.withLock {
            val refreshedSession = preference.readSession()
            refreshedSession.getUsableAccessToken()?.let { return DeviceApiResult.Success(it) }

            // A missing server URL fails with the generic message and keeps the stored session,
            // unlike a missing refresh token below.
            val serverUrl = refreshedSession.serverUrl
                ?: return DeviceApiResult.Failure(context.getString(R.string.generic_service_unavailable))
            val refreshToken = refreshedSession.refreshToken
            // Without a refresh token the session can't be renewed, so preference is erased and
            // the caller is told to clear the session.
            if (refreshToken.isNullOrBlank()) {
                preference.clear()
                return DeviceApiResult.Failure(
                    message = context.getString(R.string.session_expired_message),
                    clearSession = true
                )
            }

            when (val refreshResult = refreshAccessToken(serverUrl = serverUrl, refreshToken = refreshToken)) {
                is DeviceApiResult.Success -> {
                    val refreshedTokens = refreshResult.value
                    if (refreshedTokens.accessToken.isBlank()) {
                        preference.clear()
                        return DeviceApiResult.Failure(
                            message = context.getString(R.string.session_expired_message),
                            clearSession = true
                        )
                    }

                    // When the server does not return a new refresh token, the one just used is
                    // kept; expiry follows the same one-hour default as the login flow.
                    val resolvedRefreshToken = refreshedTokens.refreshToken ?: refreshToken
                    val accessTokenExpiryUtcMs = System.currentTimeMillis() + ((refreshedTokens.expiresIn ?: 3600L) * 1000L)
                    preference.updateBearerTokens(
                        accessToken = refreshedTokens.accessToken,
                        refreshToken = resolvedRefreshToken,
                        accessTokenExpiresAtUtcMs = accessTokenExpiryUtcMs
                    )
                    return DeviceApiResult.Success(refreshedTokens.accessToken)
                }

                is DeviceApiResult.Failure -> {
                    // A failed refresh counts as success when the stored refresh token has changed
                    // since this call began and the stored access token is usable.
                    val storedTokenAfterAttempt = readTokenRefreshedByAnotherCaller(refreshToken)
                    if (storedTokenAfterAttempt != null) {
                        return DeviceApiResult.Success(storedTokenAfterAttempt)
                    }

                    // Only 400 and 401 from the token endpoint erase the session; other statuses
                    // and failures without a status keep the tokens so a later call can try again.
                    val shouldClearSession = refreshResult.statusCode == HttpURLConnection.HTTP_BAD_REQUEST ||
                        refreshResult.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
                    if (shouldClearSession) {
                        preference.clear()
                    }
                    return DeviceApiResult.Failure(
                        message = refreshResult.message,
                        statusCode = refreshResult.statusCode,
                        clearSession = shouldClearSession
                    )
                }
            }
        }
    }

    /**
     * The response is always closed by use, even on the early return for a non-2xx status. Non-2xx
     * statuses keep their code, parser exceptions become the generic message and network
     * exceptions the connection-error message.
     */
    private suspend fun <T> executeJsonRequest(
        request: Request,
        parser: (String) -> T
    ): DeviceApiResult<T> {
        return try {
            httpClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    return DeviceApiResult.Failure(
                        message = mapHttpError(response.code, body),
                        statusCode = response.code
                    )
                }

                try {
                    DeviceApiResult.Success(parser(body))
                } catch (_: Exception) {
                    DeviceApiResult.Failure(context.getString(R.string.generic_service_unavailable))
                }
            }
        } catch (_: Exception) {
            DeviceApiResult.Failure(context.getString(R.string.generic_connection_error))
        }
    }

    // A changed stored refresh token means a concurrent caller already refreshed the session.
    private suspend fun readTokenRefreshedByAnotherCaller(refreshTokenUsed: String): String? {
        // Returns null when the stored refresh token is still the one used, and also when it
        // changed but the stored access token is missing or about to expire.
        val session = preference.readSession()
        if (session.refreshToken != refreshTokenUsed) {
            return session.getUsableAccessToken()
        }
        return null
    }

    /**
     * A token counts only when it is non-blank and expires more than RefreshSkewMs from now; a
     * missing expiry is treated as 0, so such a token is never used. For example, a token expiring
     * in 30 seconds is rejected and forces a refresh.
     */
    private fun DeviceSessionSnapshot.getUsableAccessToken(): String? {
        val token = accessToken
        val expiryUtcMs = accessTokenExpiresAtUtcMs ?: 0L
        if (token.isNullOrBlank()) {
            return null
        }

        val now = System.currentTimeMillis()
        return token.takeIf { expiryUtcMs > now + RefreshSkewMs }
    }

    /**
     * For 402, 403 and 409 a readable server message is shown when the body has one; otherwise the
     * status picks a fixed string. For example, 409 with a message field shows that text, 401
     * gives the session-expired text, and an unlisted 400 falls through to the connection-error
     * text.
     */
    private fun mapHttpError(statusCode: Int, responseBody: String? = null): String {
        if (statusCode == PaymentRequiredStatusCode || statusCode == HttpURLConnection.HTTP_FORBIDDEN || statusCode == HttpURLConnection.HTTP_CONFLICT) {
            parseServerErrorMessage(responseBody)?.let { return it }
        }

        return when (statusCode) {
            HttpURLConnection.HTTP_UNAUTHORIZED -> context.getString(R.string.session_expired_message)
            PaymentRequiredStatusCode -> context.getString(R.string.device_access_blocked_message)
            HttpURLConnection.HTTP_FORBIDDEN -> context.getString(R.string.generic_service_unavailable)
            HttpURLConnection.HTTP_NOT_FOUND -> context.getString(R.string.generic_service_unavailable)
            HttpURLConnection.HTTP_CONFLICT -> context.getString(R.string.generic_service_unavailable)
            429 -> context.getString(R.string.generic_service_unavailable)
            in 500..599 -> context.getString(R.string.generic_service_unavailable)
            else -> context.getString(R.string.generic_connection_error)
        }
    }

    /**
     * 402 and 403 always count as blocked; a 401 counts only when the lowercased text matches one
     * of the markers; any other status is false. The raw body is included in the searched text, so
     * a marker is found even when the body isn't valid JSON.
     */
    private fun isPolicyOrCapacityFailure(statusCode: Int, responseBody: String?): Boolean {
        if (statusCode == PaymentRequiredStatusCode || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
            return true
        }

        if (statusCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
            return false
        }

        val signalText = listOfNotNull(
            parseServerErrorCode(responseBody),
            parseServerErrorMessage(responseBody),
            responseBody
        ).joinToString(" ").lowercase()

        return signalText.contains("account_suspended") ||
            signalText.contains("device_trial_expired") ||
            signalText.contains("account suspended") ||
            signalText.contains("test session expired") ||
            signalText.contains("paid device capacity")
    }

    private fun parseServerErrorCode(responseBody: String?): String? {
        val parsed = parseServerError(responseBody)
        return parsed?.error?.takeIf { it.isNotBlank() }
    }

    /**
     * Order of preference: message, then error_description, then error only when it has no
     * underscore, so a code such as "invalid_grant" is never shown to the user.
     */
    private fun parseServerErrorMessage(responseBody: String?): String? {
        val parsed = parseServerError(responseBody) ?: return null

        parsed.message?.takeIf { it.isNotBlank() }?.let { return it }
        parsed.errorDescription?.takeIf { it.isNotBlank() }?.let { return it }
        parsed.error?.takeIf { it.isNotBlank() && !it.contains('_') }?.let { return it }
        return null
    }

    /**
     * Blank bodies give null without parsing; malformed JSON or JSON that doesn't fit the object
     * throws, and is also turned into null.
     */
    private fun parseServerError(responseBody: String?): ServerErrorResponse? {
        if (responseBody.isNullOrBlank()) {
            return null
        }

        return try {
            gson.fromJson(responseBody, ServerErrorResponse::class.java)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns null when the server URL isn't an http or https URL that OkHttp accepts.
     * addPathSegments appends to any path already in the server URL, and installationId is sent as
     * device_id.
     */
    private fun buildAuthorizeUri(
        serverUrl: String,
        redirectUri: String,
        state: String,
        codeChallenge: String,
        installationId: String,
        deviceName: String
    ): Uri? {
        val baseUri = serverUrl.toHttpUrlOrNull() ?: return null
        return Uri.parse(
            baseUri.newBuilder()
                .addPathSegments("connect/authorize")
                .addQueryParameter("client_id", AndroidClientId)
                .addQueryParameter("redirect_uri", redirectUri)
                .addQueryParameter("response_type", "code")
                .addQueryParameter("scope", RequestedScopes)
                .addQueryParameter("code_challenge", codeChallenge)
                .addQueryParameter("code_challenge_method", "S256")
                .addQueryParameter("state", state)
                .addQueryParameter("device_platform", "android")
                .addQueryParameter("device_id", installationId)
                .addQueryParameter("device_name", deviceName)
                .addQueryParameter("app_version", buildAppVersion())
                .addQueryParameter("os_version", "Android ${Build.VERSION.RELEASE}")
                .build()
                .toString()
        )
    }

    /**
     * The app-link redirect is used only when the server's host matches that link's host, ignoring
     * case; every other server, including one whose URL fails to parse, gets the custom-scheme
     * redirect.
     */
    private fun resolveRedirectUri(serverUrl: String): String {
        val expectedServerUri = AppLinkRedirectUri.toHttpUrlOrNull()
        val expectedHost = expectedServerUri?.host
        val currentHost = serverUrl.toHttpUrlOrNull()?.host
        return if (!expectedHost.isNullOrBlank() && !currentHost.isNullOrBlank() && currentHost.equals(expectedHost, ignoreCase = true)) {
            AppLinkRedirectUri
        } else {
            CustomSchemeRedirectUri
        }
    }

    private fun buildDeviceInfo(): String {
        return "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}"
    }

    /**
     * A missing versionName or a failed package lookup both give "unknown", so building the
     * authorize URI doesn't fail because of this value.
     */
    private fun buildAppVersion(): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"
        } catch (_: Exception) {
            "unknown"
        }
    }

    /**
     * A name the user typed wins after trimming; a blank or whitespace-only one falls back to the
     * device model, and then to a fixed label when the model is blank.
     */
    private fun resolveDeviceName(requestedDeviceName: String?): String {
        val sanitized = requestedDeviceName?.trim().orEmpty()
        if (sanitized.isNotEmpty()) {
            return sanitized
        }

        val model = Build.MODEL
        return if (model.isNullOrBlank()) {
            "Telephone Android"
        } else {
            model
        }
    }

    /**
     * Blocks the calling thread on a network request unless a result from the last five minutes is
     * cached. An answer is accepted only from a 2xx response that is non-blank and at most 64
     * characters after trimming; any failure is cached as null.
     */
    private fun resolvePublicIpAddress(): String? {
        val now = System.currentTimeMillis()
        val cache = publicIpCache
        if (cache != null && now - cache.updatedAtMs < PublicIpCacheMs) {
            return cache.address
        }

        val resolvedAddress = try {
            val request = Request.Builder()
                .url("https://api.ipify.org")
                .get()
                .build()

            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    null
                } else {
                    response.body?.string()?.trim()?.takeIf { it.isNotBlank() && it.length <= 64 }
                }
            }
        } catch (_: Exception) {
            null
        }

        publicIpCache = CachedPublicIp(address = resolvedAddress, updatedAtMs = now)
        return resolvedAddress
    }

    private fun normalizeServerUrl(rawValue: String): String? {
        val trimmed = rawValue.trim().trimEnd('/')
        if (trimmed.isBlank()) {
            return null
        }

        val normalizedHost = trimmed.lowercase()
        val candidate = when {
            normalizedHost.startsWith("http://") || normalizedHost.startsWith("https://") -> trimmed
            // The host is isolated by cutting at the first slash and then at the first colon, so a
            // path or port doesn't hide a private address; an address like this gets plain http,
            // and any other host gets https.
            isLikelyLocalHost(trimmed.substringBefore('/').substringBefore(':')) -> "http://$trimmed"
            else -> "https://$trimmed"
        }

        val httpUrl = candidate.toHttpUrlOrNull() ?: return null
        return httpUrl.newBuilder().build().toString().trimEnd('/')
    }

    private fun isLikelyLocalHost(host: String): Boolean {
        return host.equals("localhost", ignoreCase = true) ||
            host == "127.0.0.1" ||
            host.startsWith("10.") ||
            host.startsWith("192.168.") ||
            host.startsWith("172.") && host.split('.').getOrNull(1)?.toIntOrNull()?.let { it in 16..31 } == true
    }

    /**
     * URL-safe Base64 without padding or line breaks, so the token can go into a query parameter
     * as it is.
     */
    private fun generateUrlSafeToken(byteLength: Int): String {
        val bytes = ByteArray(byteLength)
        secureRandom.nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    private fun sha256UrlSafe(value: String): String {
        // The verifier is hashed as US-ASCII bytes, which holds for the URL-safe Base64 text
        // produced by generateUrlSafeToken.
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(StandardCharsets.US_ASCII))
        return Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    /**
     * Every parameter has a default, so Kotlin gives a no-argument constructor and fields missing
     * from the JSON keep those defaults, such as an empty access token.
     */
    private data class OidcTokenResponse(
        @SerializedName("access_token") val accessToken: String = "",
        @SerializedName("refresh_token") val refreshToken: String? = null,
        @SerializedName("expires_in") val expiresIn: Long? = null
    )

    /**
     * Properties keep their camelCase names in the JSON, unlike the snake_case token and error
     * fields.
     */
    private data class DeviceBootstrapPayload(
        val deviceType: String,
        val deviceName: String,
        val deviceInfo: String
    )

    private data class DeviceBootstrapResponse(
        val deviceId: String? = null,
        val deviceName: String? = null
    )

    private data class DeviceHeartbeatPayload(
        val publicIpAddress: String?
    )

    private data class DeviceIpResetAckPayload(
        val commandId: String,
        val success: Boolean? = null,
        val message: String? = null
    )

    private data class ServerErrorResponse(
        val error: String? = null,
        val message: String? = null,
        @SerializedName("error_description") val errorDescription: String? = null
    )

    /**
     * address may be null, in which case the cached value records a failed lookup.
     */
    private data class CachedPublicIp(
        val address: String?,
        val updatedAtMs: Long
    )

    companion object {
        private const val AndroidClientId = "dalnelin-android"
        private const val RequestedScopes = "openid profile email offline_access dalnelin_api"
        private const val PhoneDeviceType = "phone"
        private const val AppLinkRedirectUri = "https://portal.example/auth/mobile/oauth/callback"
        private const val CustomSchemeRedirectUri = "dalnelin.android://oauth/callback"
        /**
         * Five minutes, 300,000 ms, between public IP lookups.
         */
        private const val PublicIpCacheMs = 5L * 60L * 1000L
        /**
         * 402 has no named constant in HttpURLConnection, so it is defined here.
         */
        private const val PaymentRequiredStatusCode = 402
        private const val TAG = "DalnelinAuth"
        /**
         * Tokens that expire within 60 seconds are refreshed early, so a request doesn't start
         * with a token that is about to expire.
         */
        private const val RefreshSkewMs = 60_000L
        private val jsonMediaType = "application/json".toMediaType()

        // Shared by all client instances so only one token refresh runs at a time.
        private val tokenRefreshMutex = Mutex()
    }
}
