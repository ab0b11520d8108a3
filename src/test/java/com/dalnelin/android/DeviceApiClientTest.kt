/*
 * Tests how DeviceApiClient turns a typed address into the authorize page, and how it refreshes or
 * drops a stored bearer session. Each test runs on a fresh app with its own DeviceApiServer.
 */
package com.dalnelin.android

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceApiClientTest : StandInServerFixture() {
    /** Only the authorize URI is built and handed to the browser; no request is sent. */
    @Test
    fun addressesWithoutASchemeGetHttpsUnlessLocal() {
        val activity = Robolectric.buildActivity(LinkMethodActivity::class.java).setup().get()
        val cases = mapOf(
            "portal.example/" to "https://portal.example/connect/authorize",
            "192.168.1.20:5000" to "http://192.168.1.20:5000/connect/authorize",
            "172.20.0.1" to "http://172.20.0.1/connect/authorize",
            "172.40.0.1" to "https://172.40.0.1/connect/authorize",
        )
        for ((address, authorizePage) in cases) {
            runBlocking { DeviceApiClient(activity).beginAccountLogin(activity, address, null) }
            // beginAccountLogin opens the browser with an ACTION_VIEW intent. Its data URI, with
            // the query cleared, is compared with the expected page.
            val uri = shadowOf(app).nextStartedActivity.data!!
            assertEquals(authorizePage, uri.buildUpon().clearQuery().build().toString())
        }
        // The server whose host the app link names is sent back through the app link.
        runBlocking { DeviceApiClient(activity).beginAccountLogin(activity, "portal.example", null) }
        assertEquals(
            "https://portal.example/auth/mobile/oauth/callback",
            shadowOf(app).nextStartedActivity.data!!.getQueryParameter("redirect_uri")
        )
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnce() {
        // Valid at the server, but within the minute before expiry in which the client refreshes.
        server.accessTokenLifetimeSeconds = 30
        // linkPhone goes through the whole browser sign-in, so the stored access token has only 30
        // s left.
        val deviceId = linkPhone(server)
        val tokenBefore = runBlocking { ServerPreference.getInstance(app).readSession().accessToken }

        // fetchProxyConfig refreshes before asking for the config, and the config then answers for
        // the linked device.
        val result = runBlocking { DeviceApiClient(app).fetchProxyConfig() }

        assertEquals(deviceId, (result as DeviceApiResult.Success).value.deviceId)
        // Exactly one refresh grant shows the config request did not refresh a second time.
        assertEquals(1, server.refreshGrants)
        assertTrue(runBlocking { ServerPreference.getInstance(app).readSession().accessToken } != tokenBefore)
    }

    @Test
    fun refreshAnswered400ClearsTheSession() {
        val preference = ServerPreference.getInstance(app)
        // Seeds a session whose refresh token the server never issued, so the refresh that
        // fetchProxyConfig attempts is refused.
        runBlocking {
            preference.saveBearerSession(server.baseUrl, "old-access", "unknown-refresh", 0L, "device-1", "Phone")
        }

        val result = runBlocking { DeviceApiClient(app).fetchProxyConfig() } as DeviceApiResult.Failure

        // The 400 comes back as a failure with clearSession set, and the stored session is
        // removed. NotificationService stops its poll loop on this flag.
        assertEquals(400, result.statusCode)
        assertTrue(result.clearSession)
        assertFalse(runBlocking { preference.hasLinkedSession() })
    }
}
