/*
 * Keeps the app's server, sign-in and pending-operation settings in one preferences DataStore file
 * named "settings". Some values are exposed as Flows and the rest through suspend read and write
 * methods. Each sensitive string has two keys: an "_enc" key that holds the cipher output and a
 * plain legacy key. Writes go to the encrypted key and drop the legacy one, and reads prefer the
 * decrypted value but fall back to the legacy one. Legacy values are moved to encrypted keys by a
 * background pass started at construction, and again whenever a read finds one. Reading the
 * session also removes leftovers of the older "legacy_token" registration mode.
 */
package com.dalnelin.android

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * The constructor is private, so instances come only from getInstance. Every caller then shares
 * one DataStore delegate and one migration scope.
 */
class ServerPreference private constructor(private val context: Context) {
    companion object {
        private const val TAG = "ServerPreference"
        private const val LegacyAuthMode = "legacy_token"
        const val AUTH_MODE_BEARER = "oauth_bearer"

        /**
         * It is volatile so that a thread reading it outside the synchronized block sees a fully
         * published instance. The first null check in getInstance relies on this.
         */
        @Volatile
        var INSTANCE: ServerPreference? = null

        @JvmStatic
        fun getInstance(context: Context): ServerPreference {
            // Only the application context is kept. A singleton built from an Activity therefore
            // does not hold on to that Activity.
            val appContext = context.applicationContext
            // This is double-checked locking. The second check inside synchronized stops two
            // threads that both saw null from each building an instance.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ServerPreference(appContext).also {
                    INSTANCE = it
                }
            }
        }
    }

    /**
     * The preferencesDataStore delegate builds the DataStore lazily on first access, backed by the
     * file named "settings".
     */
    private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
    private val secureValueCipher = SecureValueCipher()
    /**
     * SupervisorJob keeps one failed migration coroutine from cancelling the scope. The IO
     * dispatcher keeps the disk work off the caller's thread.
     */
    private val migrationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Keys
    private val hostKey = stringPreferencesKey("host")
    private val portKey = stringPreferencesKey("port")
    private val tokenKey = stringPreferencesKey("token")
    private val tokenEncryptedKey = stringPreferencesKey("token_enc")

    /**
     * These keys are internal rather than private, so other code in the module can read or write
     * them directly.
     */
    internal val phoneTokenKey = stringPreferencesKey("phone_token")
    internal val phoneTokenEncryptedKey = stringPreferencesKey("phone_token_enc")

    internal val serverUrlKey = stringPreferencesKey("server_url")
    internal val serverUrlEncryptedKey = stringPreferencesKey("server_url_enc")

    internal val isRegisteredKey = booleanPreferencesKey("is_registered")
    private val authModeKey = stringPreferencesKey("auth_mode")

    private val accessTokenKey = stringPreferencesKey("access_token")
    private val accessTokenEncryptedKey = stringPreferencesKey("access_token_enc")
    private val refreshTokenKey = stringPreferencesKey("refresh_token")
    private val refreshTokenEncryptedKey = stringPreferencesKey("refresh_token_enc")
    /**
     * This holds the access token's expiry as epoch milliseconds in UTC. saveBearerSession and
     * updateBearerTokens write it unchanged, and readSession returns it.
     */
    private val accessTokenExpiresAtUtcMsKey = longPreferencesKey("access_token_expires_at_utc_ms")
    internal val deviceIdKey = stringPreferencesKey("device_id")
    internal val deviceNameKey = stringPreferencesKey("device_name")
    internal val installationIdKey = stringPreferencesKey("installation_id")
    private val pendingAuthServerUrlKey = stringPreferencesKey("pending_auth_server_url")
    private val pendingAuthServerUrlEncryptedKey = stringPreferencesKey("pending_auth_server_url_enc")
    private val pendingAuthStateKey = stringPreferencesKey("pending_auth_state")
    private val pendingAuthStateEncryptedKey = stringPreferencesKey("pending_auth_state_enc")
    private val pendingAuthCodeVerifierKey = stringPreferencesKey("pending_auth_code_verifier")
    private val pendingAuthCodeVerifierEncryptedKey = stringPreferencesKey("pending_auth_code_verifier_enc")
    private val pendingAuthDeviceNameKey = stringPreferencesKey("pending_auth_device_name")
    private val pendingAuthRedirectUriKey = stringPreferencesKey("pending_auth_redirect_uri")
    /**
     * These three keys hold one acknowledgement for a command id until clearPendingIpResetAck
     * removes it. Only one can be pending at a time, because a new save overwrites the id.
     */
    private val pendingIpResetAckCommandIdKey = stringPreferencesKey("pending_ip_reset_ack_command_id")
    private val pendingIpResetAckSuccessKey = booleanPreferencesKey("pending_ip_reset_ack_success")
    private val pendingIpResetAckMessageKey = stringPreferencesKey("pending_ip_reset_ack_message")

    /**
     * The init block runs after the property initializers above it. migrationScope,
     * secureValueCipher and every key it touches are set by then. Moving it above them would start
     * the migration with null fields.
     */
    init {
        migrateSensitiveValuesInBackground()
    }

    /**
     * The Flow emits again on every change to the DataStore and maps each snapshot through
     * retrieveServer.
     */
    val SERVER: Flow<ProxyServer> = context.dataStore.data.map { pref ->
        retrieveServer(pref)
    }

    /**
     * A blank host means no proxy server is stored. For example, host "  " with port "8080" still
     * yields ProxyServer.default(), and the stored port is ignored. A missing port or token
     * becomes "".
     */
    internal fun retrieveServer(pref: Preferences): ProxyServer {
        val host = pref[hostKey].orEmpty()
        if (host.isBlank()) {
            return ProxyServer.default()
        }

        return ProxyServer(
            host = host,
            port = pref[portKey].orEmpty(),
            token = readProtectedString(pref, tokenEncryptedKey, tokenKey, "token").orEmpty()
        )
    }

    val PHONE_TOKEN: Flow<String?> = context.dataStore.data.map { pref ->
        readProtectedString(pref, phoneTokenEncryptedKey, phoneTokenKey, "phone_token")
    }

    val SERVER_URL: Flow<String?> = context.dataStore.data.map { pref ->
        readProtectedString(pref, serverUrlEncryptedKey, serverUrlKey, "server_url")
    }

    /**
     * The Flow emits false when the key has never been written or was removed by clear.
     */
    val IS_REGISTERED: Flow<Boolean> = context.dataStore.data.map { pref ->
        pref[isRegisteredKey] ?: false
    }

    /** Clears all preferences except the installation id. */
    suspend fun clear() {
        // The installation id is read and restored in the same edit, so clearing never hands out a
        // new id. An id that is blank is not restored.
        context.dataStore.edit { prefs ->
            val installationId = prefs[installationIdKey]
            prefs.clear()
            if (!installationId.isNullOrBlank()) {
                prefs[installationIdKey] = installationId
            }
        }
    }

    /** Save ProxyServer (host/port/token). Keeps isRegistered unchanged. */
    suspend fun saveProxyServer(device: ProxyServer) {
        // An empty token goes through writeProtectedString, which removes both token keys rather
        // than storing "".
        context.dataStore.edit { prefs ->
            prefs[hostKey] = device.host
            prefs[portKey] = device.port
            writeProtectedString(prefs, tokenEncryptedKey, tokenKey, device.token, "token")
        }
    }

    suspend fun saveBearerSession(
        serverUrl: String?,
        accessToken: String?,
        refreshToken: String?,
        accessTokenExpiresAtUtcMs: Long,
        deviceId: String?,
        deviceName: String?
    ) {
        // Everything here happens in one edit, so observers never see a half-switched state. The
        // auth mode becomes bearer, the session is marked registered, and the phone token, host,
        // port and proxy token are removed.
        context.dataStore.edit { prefs ->
            writeProtectedString(prefs, serverUrlEncryptedKey, serverUrlKey, serverUrl, "server_url")
            prefs[authModeKey] = AUTH_MODE_BEARER
            writeProtectedString(prefs, accessTokenEncryptedKey, accessTokenKey, accessToken, "access_token")
            writeProtectedString(prefs, refreshTokenEncryptedKey, refreshTokenKey, refreshToken, "refresh_token")
            prefs[accessTokenExpiresAtUtcMsKey] = accessTokenExpiresAtUtcMs
            prefs[isRegisteredKey] = true
            removeProtectedString(prefs, phoneTokenEncryptedKey, phoneTokenKey)
            prefs.remove(hostKey)
            prefs.remove(portKey)
            removeProtectedString(prefs, tokenEncryptedKey, tokenKey)

            // A null or blank device id or name removes the key, so a stale value from an earlier
            // session does not stay behind.
            if (deviceId.isNullOrBlank()) {
                prefs.remove(deviceIdKey)
            } else {
                prefs[deviceIdKey] = deviceId
            }

            if (deviceName.isNullOrBlank()) {
                prefs.remove(deviceNameKey)
            } else {
                prefs[deviceNameKey] = deviceName
            }
        }
    }

    /**
     * Only the two tokens and their expiry change. The server URL, auth mode, registration flag
     * and device identity are left as they are. A null or empty token removes both of its keys.
     */
    suspend fun updateBearerTokens(
        accessToken: String?,
        refreshToken: String?,
        accessTokenExpiresAtUtcMs: Long
    ) {
        context.dataStore.edit { prefs ->
            writeProtectedString(prefs, accessTokenEncryptedKey, accessTokenKey, accessToken, "access_token")
            writeProtectedString(prefs, refreshTokenEncryptedKey, refreshTokenKey, refreshToken, "refresh_token")
            prefs[accessTokenExpiresAtUtcMsKey] = accessTokenExpiresAtUtcMs
        }
    }

    suspend fun updateLinkedDeviceIdentity(deviceId: String?, deviceName: String?) {
        context.dataStore.edit { prefs ->
            if (deviceId.isNullOrBlank()) {
                prefs.remove(deviceIdKey)
            } else {
                prefs[deviceIdKey] = deviceId
            }

            if (deviceName.isNullOrBlank()) {
                prefs.remove(deviceNameKey)
            } else {
                prefs[deviceNameKey] = deviceName
            }
        }
    }

    /**
     * The snapshot is read before migration and legacy cleanup run. The returned values therefore
     * reflect the state before those edits, including a phone token that the cleanup removes.
     */
    suspend fun readSession(): DeviceSessionSnapshot {
        val pref = context.dataStore.data.first()
        val session = DeviceSessionSnapshot(
            authMode = pref[authModeKey],
            serverUrl = readProtectedString(pref, serverUrlEncryptedKey, serverUrlKey, "server_url"),
            phoneToken = readProtectedString(pref, phoneTokenEncryptedKey, phoneTokenKey, "phone_token"),
            accessToken = readProtectedString(pref, accessTokenEncryptedKey, accessTokenKey, "access_token"),
            refreshToken = readProtectedString(pref, refreshTokenEncryptedKey, refreshTokenKey, "refresh_token"),
            accessTokenExpiresAtUtcMs = pref[accessTokenExpiresAtUtcMsKey],
            deviceId = pref[deviceIdKey],
            deviceName = pref[deviceNameKey]
        )

        if (hasLegacySensitiveValues(pref)) {
            migrateSensitiveValuesIfNeeded()
        }

        // Either marker of the older registration triggers cleanup: the legacy auth mode, or a
        // non-blank phone token.
        if (session.authMode == LegacyAuthMode || !session.phoneToken.isNullOrBlank()) {
            clearLegacyDeviceRegistration()
        }

        return session
    }

    /**
     * This goes through readSession, so the same migration and legacy cleanup can run as side
     * effects.
     */
    suspend fun hasLinkedSession(): Boolean {
        return readSession().isLinked
    }

    /**
     * Passing a null success removes the key, so the read returns null rather than a stale true or
     * false. A blank message is removed in the same way.
     */
    suspend fun savePendingIpResetAck(commandId: String, success: Boolean?, message: String?) {
        context.dataStore.edit { prefs ->
            prefs[pendingIpResetAckCommandIdKey] = commandId
            if (success == null) {
                prefs.remove(pendingIpResetAckSuccessKey)
            } else {
                prefs[pendingIpResetAckSuccessKey] = success
            }
            if (message.isNullOrBlank()) {
                prefs.remove(pendingIpResetAckMessageKey)
            } else {
                prefs[pendingIpResetAckMessageKey] = message
            }
        }
    }

    /**
     * A missing or blank command id means nothing is pending. In that case success and message are
     * ignored even if they are stored.
     */
    suspend fun readPendingIpResetAck(): PendingIpResetAckSnapshot? {
        val pref = context.dataStore.data.first()
        val commandId = pref[pendingIpResetAckCommandIdKey]
        if (commandId.isNullOrBlank()) {
            return null
        }

        return PendingIpResetAckSnapshot(
            commandId = commandId,
            success = pref[pendingIpResetAckSuccessKey],
            message = pref[pendingIpResetAckMessageKey]
        )
    }

    suspend fun clearPendingIpResetAck() {
        context.dataStore.edit { prefs ->
            prefs.remove(pendingIpResetAckCommandIdKey)
            prefs.remove(pendingIpResetAckSuccessKey)
            prefs.remove(pendingIpResetAckMessageKey)
        }
    }

    /**
     * The server URL, state and code verifier go through the cipher. The device name and redirect
     * URI are stored as plain strings.
     */
    suspend fun savePendingAccountLink(
        serverUrl: String,
        state: String,
        codeVerifier: String,
        deviceName: String,
        redirectUri: String
    ) {
        context.dataStore.edit { prefs ->
            writeProtectedString(prefs, pendingAuthServerUrlEncryptedKey, pendingAuthServerUrlKey, serverUrl, "pending_auth_server_url")
            writeProtectedString(prefs, pendingAuthStateEncryptedKey, pendingAuthStateKey, state, "pending_auth_state")
            writeProtectedString(prefs, pendingAuthCodeVerifierEncryptedKey, pendingAuthCodeVerifierKey, codeVerifier, "pending_auth_code_verifier")
            prefs[pendingAuthDeviceNameKey] = deviceName
            prefs[pendingAuthRedirectUriKey] = redirectUri
        }
    }

    suspend fun readPendingAccountLink(): PendingAccountLink? {
        val pref = context.dataStore.data.first()
        // If any of the five values is missing the result is null. Values that are present are not
        // removed, so clearPendingAccountLink is still needed to wipe a partial set.
        val serverUrl = readProtectedString(pref, pendingAuthServerUrlEncryptedKey, pendingAuthServerUrlKey, "pending_auth_server_url") ?: return null
        val state = readProtectedString(pref, pendingAuthStateEncryptedKey, pendingAuthStateKey, "pending_auth_state") ?: return null
        val codeVerifier = readProtectedString(pref, pendingAuthCodeVerifierEncryptedKey, pendingAuthCodeVerifierKey, "pending_auth_code_verifier") ?: return null
        val deviceName = pref[pendingAuthDeviceNameKey] ?: return null
        val redirectUri = pref[pendingAuthRedirectUriKey] ?: return null

        // Migration runs only once all five values were found. With a partial set, the legacy keys
        // wait for the background pass or for readSession.
        if (hasLegacyPendingAccountLink(pref)) {
            migrateSensitiveValuesIfNeeded()
        }

        return PendingAccountLink(
            serverUrl = serverUrl,
            state = state,
            codeVerifier = codeVerifier,
            deviceName = deviceName,
            redirectUri = redirectUri
        )
    }

    suspend fun clearPendingAccountLink() {
        context.dataStore.edit { prefs ->
            removeProtectedString(prefs, pendingAuthServerUrlEncryptedKey, pendingAuthServerUrlKey)
            removeProtectedString(prefs, pendingAuthStateEncryptedKey, pendingAuthStateKey)
            removeProtectedString(prefs, pendingAuthCodeVerifierEncryptedKey, pendingAuthCodeVerifierKey)
            prefs.remove(pendingAuthDeviceNameKey)
            prefs.remove(pendingAuthRedirectUriKey)
        }
    }

    /**
     * This first check is a fast path outside any edit. A stored id is returned as is, even if it
     * is empty.
     */
    suspend fun getOrCreateInstallationId(): String {
        val prefs = context.dataStore.data.first()
        val existing = prefs[installationIdKey]
        if (existing != null) {
            return existing
        }

        // The id is a var so the edit block can replace it with an id another caller stored in the
        // meantime.
        var installationId = UUID.randomUUID().toString()
        context.dataStore.edit { mutablePrefs ->
            // Checked again inside the edit, so a caller that stored an id first wins for everyone.
            val stored = mutablePrefs[installationIdKey]
            if (stored != null) {
                installationId = stored
            } else {
                mutablePrefs[installationIdKey] = installationId
            }
        }

        return installationId
    }

    /**
     * The phone token is always removed. The legacy auth mode is removed only when it is the
     * current mode, so a bearer mode stays.
     */
    private suspend fun clearLegacyDeviceRegistration() {
        context.dataStore.edit { prefs ->
            if (prefs[authModeKey] == LegacyAuthMode) {
                prefs.remove(authModeKey)
            }
            removeProtectedString(prefs, phoneTokenEncryptedKey, phoneTokenKey)
            // Tokens are checked in both their encrypted and legacy keys, because migration may
            // not have run yet.
            val hasBearerSession = !prefs[accessTokenEncryptedKey].isNullOrBlank() ||
                !prefs[accessTokenKey].isNullOrBlank() ||
                !prefs[refreshTokenEncryptedKey].isNullOrBlank() ||
                !prefs[refreshTokenKey].isNullOrBlank()

            // isRegistered is set to false and the device id removed only when no bearer token
            // remains. This keeps a linked bearer session from being unregistered by the cleanup.
            if (!hasBearerSession) {
                prefs[isRegisteredKey] = false
                prefs.remove(deviceIdKey)
            }
        }
    }

    /**
     * Failures are logged and not rethrown, so construction never fails because of migration.
     * Later reads retry it.
     */
    private fun migrateSensitiveValuesInBackground() {
        migrationScope.launch {
            try {
                migrateSensitiveValuesIfNeeded()
            } catch (throwable: Throwable) {
                Log.w(TAG, "Unable to migrate sensitive DataStore values to encrypted storage.", throwable)
            }
        }
    }

    /**
     * All eight key pairs are migrated in one edit, so they are written together. The calls do not
     * depend on one another, so their order has no effect.
     */
    private suspend fun migrateSensitiveValuesIfNeeded() {
        context.dataStore.edit { prefs ->
            migrateProtectedString(prefs, tokenEncryptedKey, tokenKey, "token")
            migrateProtectedString(prefs, phoneTokenEncryptedKey, phoneTokenKey, "phone_token")
            migrateProtectedString(prefs, serverUrlEncryptedKey, serverUrlKey, "server_url")
            migrateProtectedString(prefs, accessTokenEncryptedKey, accessTokenKey, "access_token")
            migrateProtectedString(prefs, refreshTokenEncryptedKey, refreshTokenKey, "refresh_token")
            migrateProtectedString(prefs, pendingAuthServerUrlEncryptedKey, pendingAuthServerUrlKey, "pending_auth_server_url")
            migrateProtectedString(prefs, pendingAuthStateEncryptedKey, pendingAuthStateKey, "pending_auth_state")
            migrateProtectedString(prefs, pendingAuthCodeVerifierEncryptedKey, pendingAuthCodeVerifierKey, "pending_auth_code_verifier")
        }
    }

    private fun hasLegacySensitiveValues(pref: Preferences): Boolean {
        return pref[tokenKey] != null ||
            pref[phoneTokenKey] != null ||
            pref[serverUrlKey] != null ||
            pref[accessTokenKey] != null ||
            pref[refreshTokenKey] != null ||
            hasLegacyPendingAccountLink(pref)
    }

    private fun hasLegacyPendingAccountLink(pref: Preferences): Boolean {
        return pref[pendingAuthServerUrlKey] != null ||
            pref[pendingAuthStateKey] != null ||
            pref[pendingAuthCodeVerifierKey] != null
    }

    /**
     * There are three cases. If the legacy value is null or empty, nothing changes and an empty
     * legacy string stays. If an encrypted value already exists, the legacy value is just dropped
     * and the encrypted one is kept. If encryption fails, the legacy value is kept for a later
     * pass.
     */
    private fun migrateProtectedString(
        pref: MutablePreferences,
        encryptedKey: Preferences.Key<String>,
        legacyKey: Preferences.Key<String>,
        label: String
    ) {
        val encryptedValue = pref[encryptedKey]
        val legacyValue = pref[legacyKey]
        if (legacyValue.isNullOrEmpty()) {
            return
        }

        if (encryptedValue.isNullOrEmpty()) {
            try {
                pref[encryptedKey] = secureValueCipher.encrypt(legacyValue)
            } catch (throwable: Throwable) {
                Log.w(TAG, "Unable to migrate sensitive preference '$label' to encrypted storage.", throwable)
                return
            }
        }

        pref.remove(legacyKey)
    }

    /**
     * A decryption that returns null is logged and falls back to the legacy key. If that key is
     * also absent, the result is null. An encrypted value of "" is treated as absent without a
     * log.
     */
    internal fun readProtectedString(
        pref: Preferences,
        encryptedKey: Preferences.Key<String>,
        legacyKey: Preferences.Key<String>,
        label: String
    ): String? {
        val encryptedValue = pref[encryptedKey]
        if (!encryptedValue.isNullOrEmpty()) {
            secureValueCipher.decryptOrNull(encryptedValue)?.let {
                return it
            }

            Log.w(
                TAG,
                "Unable to decrypt encrypted preference '$label'. Falling back to legacy/plain value when available."
            )
        }

        return pref[legacyKey]
    }

    /**
     * A null or empty value removes both keys. An encryption failure is rethrown as
     * IllegalStateException, and because it is thrown inside the DataStore edit block, none of
     * that edit's changes are saved.
     */
    private fun writeProtectedString(
        pref: MutablePreferences,
        encryptedKey: Preferences.Key<String>,
        legacyKey: Preferences.Key<String>,
        value: String?,
        label: String
    ) {
        if (value.isNullOrEmpty()) {
            removeProtectedString(pref, encryptedKey, legacyKey)
            return
        }

        val encryptedValue = try {
            secureValueCipher.encrypt(value)
        } catch (throwable: Throwable) {
            throw IllegalStateException("Unable to encrypt preference '$label'.", throwable)
        }

        pref[encryptedKey] = encryptedValue
        pref.remove(legacyKey)
    }

    /**
     * Both keys of the pair are removed, so neither a stale encrypted value nor a plain one can be
     * read back.
     */
    private fun removeProtectedString(
        pref: MutablePreferences,
        encryptedKey: Preferences.Key<String>,
        legacyKey: Preferences.Key<String>
    ) {
        pref.remove(encryptedKey)
        pref.remove(legacyKey)
    }
}
