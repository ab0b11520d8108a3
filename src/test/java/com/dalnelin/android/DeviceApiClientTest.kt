package com.dalnelin.android

import com.dalnelin.android.stubs.DeviceApiServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceApiClientTest {
    private val server = DeviceApiServer()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetApp()

    @After
    fun tearDown() = server.close()

    @Test
    fun expiredAccessTokenIsRefreshedOnce() {
        // Valid at the server, but within the minute before expiry in which the client refreshes.
        server.accessTokenLifetimeSeconds = 30
        val deviceId = linkPhone(server)
        val tokenBefore = runBlocking { ServerPreference.getInstance(app).readSession().accessToken }

        val result = runBlocking { DeviceApiClient(app).fetchProxyConfig() }

        assertEquals(deviceId, (result as DeviceApiResult.Success).value.deviceId)
        assertEquals(1, server.refreshGrants)
        assertTrue(runBlocking { ServerPreference.getInstance(app).readSession().accessToken } != tokenBefore)
    }

    @Test
    fun refreshAnswered400ClearsTheSession() {
        val preference = ServerPreference.getInstance(app)
        runBlocking {
            preference.saveBearerSession(server.baseUrl, "old-access", "unknown-refresh", 0L, "device-1", "Phone")
        }

        val result = runBlocking { DeviceApiClient(app).fetchProxyConfig() } as DeviceApiResult.Failure

        assertEquals(400, result.statusCode)
        assertTrue(result.clearSession)
        assertFalse(runBlocking { preference.hasLinkedSession() })
    }
}
