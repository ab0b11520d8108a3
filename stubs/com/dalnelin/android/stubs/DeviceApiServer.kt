/*
 * Answers every request through one handler that routes by path and turns any thrown Exception
 * into a 500 JSON reply. A sign-in runs in order: authorize stores a single-use code with its
 * challenge and redirect URI; token trades that code, or a refresh token (which is removed and
 * replaced on each use), for a new token pair bound to one Grant; and bootstrap creates the next
 * numbered Device and binds it to that Grant. Later /api calls find the device through the token's
 * Grant, so they get 403 before bootstrap and 402 once the device is blocked. State sits in
 * concurrent maps and volatile fields, as requests are handled off the test's thread while the
 * test reads and changes them.
 */
package com.dalnelin.android.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * STAND-IN for the device-API server, which commands the phones and can't be had here. It runs
 * in-process on a free localhost port and serves what DeviceApiClient calls: the OAuth authorize
 * and token endpoints (authorization code with PKCE S256, and refresh), device bootstrap, the
 * device's proxy config, heartbeats and IP-reset acknowledgements. The /api calls need a valid
 * bearer token. Its caller plays the operator: it assigns proxies, queues IP-reset commands,
 * expires tokens, blocks devices and reads what the phones sent.
 */
class DeviceApiServer : AutoCloseable {
    data class Proxy(val httpPort: Int, val socks5Port: Int, val username: String, val password: String)

    class Device(val deviceId: String, var deviceName: String) {
        val proxies = CopyOnWriteArrayList<Proxy>()
        @Volatile var pendingIpResetCommandId: String? = null
        @Volatile var blocked = false
        val heartbeats = CopyOnWriteArrayList<Map<String, Any?>>()
        val ipResetAcks = CopyOnWriteArrayList<Map<String, Any?>>()
    }

    private class AuthorizationCode(val challenge: String, val redirectUri: String)
    /** One sign-in: its tokens, and those refreshed from them, share the device bound at bootstrap. */
    private class Grant(@Volatile var deviceId: String? = null)
    private class AccessToken(val grant: Grant, val expiresAtMs: Long)

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val codes = ConcurrentHashMap<String, AuthorizationCode>()
    private val accessTokens = ConcurrentHashMap<String, AccessToken>()
    private val refreshTokens = ConcurrentHashMap<String, Grant>()
    val devices = ConcurrentHashMap<String, Device>()

    /** Seconds of life given to each access token issued from now on. */
    @Volatile var accessTokenLifetimeSeconds = 3600L
    /** How many IP-reset acknowledgements to refuse (503) before accepting again. */
    @Volatile var failingIpResetAcks = 0
    @Volatile var refreshGrants = 0
        private set
    /** serverAddr and serverPort in every config: where the assigned proxies are served. */
    @Volatile var proxyServerAddress = "127.0.0.1"
    @Volatile var proxyServerPort = 7000

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://localhost:$port"

    init {
        server.createContext("/") { exchange ->
            try {
                route(exchange)
            } catch (error: Exception) {
                respond(exchange, 500, mapOf("error" to "server_error", "message" to error.toString()))
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    fun device(deviceId: String): Device = devices.getValue(deviceId)

    /** Ends every access token issued so far; the refresh tokens stay valid. */
    fun expireAccessTokens() {
        accessTokens.replaceAll { _, token -> AccessToken(token.grant, 0) }
    }

    fun queueIpReset(deviceId: String): String =
        UUID.randomUUID().toString().also { device(deviceId).pendingIpResetCommandId = it }

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            path == "/connect/authorize" && exchange.requestMethod == "GET" -> authorize(exchange)
            path == "/connect/token" && exchange.requestMethod == "POST" -> token(exchange)
            path.startsWith("/api/device/") -> deviceApi(exchange, path.removePrefix("/api/device/"))
            else -> respond(exchange, 404, mapOf("error" to "not_found"))
        }
    }

    /** Stands in for the sign-in page too: the user is taken as signed in and consenting. */
    private fun authorize(exchange: HttpExchange) {
        val query = parseForm(exchange.requestURI.rawQuery)
        val redirectUri = query["redirect_uri"]
        if (redirectUri.isNullOrBlank() || query["response_type"] != "code") {
            return respond(exchange, 400, mapOf("error" to "invalid_request"))
        }
        if (query["code_challenge_method"] != "S256" || query["code_challenge"].isNullOrBlank()) {
            return redirect(exchange, redirectUri, "error" to "invalid_request", "state" to query["state"])
        }
        val code = newToken()
        codes[code] = AuthorizationCode(query.getValue("code_challenge"), redirectUri)
        redirect(exchange, redirectUri, "code" to code, "state" to query["state"])
    }

    private fun token(exchange: HttpExchange) {
        val form = parseForm(String(exchange.requestBody.readBytes(), StandardCharsets.UTF_8))
        val grant = when (form["grant_type"]) {
            "authorization_code" -> {
                val code = codes.remove(form["code"].orEmpty())
                val verifier = form["code_verifier"].orEmpty()
                if (code == null || code.redirectUri != form["redirect_uri"] || s256(verifier) != code.challenge) {
                    return respond(exchange, 400, mapOf("error" to "invalid_grant"))
                }
                Grant()
            }

            "refresh_token" -> {
                val grant = refreshTokens.remove(form["refresh_token"].orEmpty())
                    ?: return respond(exchange, 400, mapOf("error" to "invalid_grant"))
                refreshGrants++
                grant
            }

            else -> return respond(exchange, 400, mapOf("error" to "unsupported_grant_type"))
        }
        val accessToken = newToken()
        val refreshToken = newToken()
        val expiresAtMs = System.currentTimeMillis() + accessTokenLifetimeSeconds * 1000
        accessTokens[accessToken] = AccessToken(grant, expiresAtMs)
        refreshTokens[refreshToken] = grant
        respond(
            exchange, 200, mapOf(
                "access_token" to accessToken,
                "refresh_token" to refreshToken,
                "token_type" to "Bearer",
                "expires_in" to accessTokenLifetimeSeconds
            )
        )
    }

    private fun deviceApi(exchange: HttpExchange, endpoint: String) {
        val bearer = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val token = accessTokens[bearer]
        if (token == null || token.expiresAtMs <= System.currentTimeMillis()) {
            return respond(exchange, 401, mapOf("error" to "invalid_token"))
        }
        val body = exchange.requestBody.readBytes()
        if (endpoint == "bootstrap" && exchange.requestMethod == "POST") {
            return bootstrap(exchange, token.grant, body)
        }
        val device = token.grant.deviceId?.let(devices::get)
            ?: return respond(exchange, 403, mapOf("error" to "device_not_bootstrapped"))
        if (device.blocked) {
            return respond(
                exchange, 402,
                mapOf("error" to "device_trial_expired", "message" to "Trial expired for ${device.deviceName}.")
            )
        }
        when {
            endpoint == "config" && exchange.requestMethod == "GET" -> respond(
                exchange, 200, mapOf(
                    "deviceId" to device.deviceId,
                    "deviceName" to device.deviceName,
                    "proxies" to device.proxies.toList(),
                    "serverAddr" to proxyServerAddress,
                    "serverPort" to proxyServerPort,
                    "pendingIpResetCommandId" to device.pendingIpResetCommandId
                )
            )

            endpoint == "heartbeat" && exchange.requestMethod == "POST" -> {
                device.heartbeats.add(parseJson(body))
                respond(exchange, 200, emptyMap<String, Any>())
            }

            endpoint == "ip-reset/ack" && exchange.requestMethod == "POST" -> {
                if (failingIpResetAcks > 0) {
                    failingIpResetAcks--
                    return respond(exchange, 503, mapOf("error" to "unavailable"))
                }
                val ack = parseJson(body)
                device.ipResetAcks.add(ack)
                if (ack["commandId"] == device.pendingIpResetCommandId) {
                    device.pendingIpResetCommandId = null
                }
                respond(exchange, 200, emptyMap<String, Any>())
            }

            else -> respond(exchange, 404, mapOf("error" to "not_found"))
        }
    }

    /** Registers the phone under the caller's sign-in. */
    private fun bootstrap(exchange: HttpExchange, grant: Grant, body: ByteArray) {
        val payload = parseJson(body)
        val device = Device("device-${devices.size + 1}", payload["deviceName"] as? String ?: "phone")
        devices[device.deviceId] = device
        grant.deviceId = device.deviceId
        respond(exchange, 200, mapOf("deviceId" to device.deviceId, "deviceName" to device.deviceName))
    }

    private fun redirect(exchange: HttpExchange, redirectUri: String, vararg params: Pair<String, String?>) {
        val query = params.filter { it.second != null }
            .joinToString("&") { (key, value) -> key + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8) }
        exchange.responseHeaders.add("Location", redirectUri + (if ('?' in redirectUri) "&" else "?") + query)
        exchange.sendResponseHeaders(302, -1)
        exchange.close()
    }

    private fun respond(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray(StandardCharsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun parseJson(body: ByteArray): Map<String, Any?> =
        gson.fromJson(String(body, StandardCharsets.UTF_8), Map::class.java) as? Map<String, Any?> ?: emptyMap()

    private fun parseForm(text: String?): Map<String, String> =
        text.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), StandardCharsets.UTF_8) to
                URLDecoder.decode(it.substringAfter('='), StandardCharsets.UTF_8)
        }

    private fun s256(verifier: String): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(StandardCharsets.US_ASCII)))

    private fun newToken(): String = UUID.randomUUID().toString().replace("-", "")
}
