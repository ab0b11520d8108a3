/*
 * Checks ServerPreference against a real Preferences DataStore file under Robolectric's
 * application files directory. The tests cover getInstance under concurrent calls, bearer tokens
 * kept encrypted at rest, plaintext values re-encrypted once read, and clear keeping the
 * installation id. Each test reads the raw file bytes to prove what is stored.
 */
package com.dalnelin.android

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class ServerPreferenceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val storeFile get() = File(app.filesDir, "datastore/settings.preferences_pb")
    /**
     * ISO-8859-1 maps every byte to one character, so any protobuf bytes decode without error and
     * ASCII text such as a token or the enc1: marker shows up unchanged for contains checks.
     */
    private val stored get() = storeFile.readText(Charsets.ISO_8859_1)

    @Before
    fun setUp() = resetApp()

    @Test
    fun threadsStartingTogetherShareOneInstance() {
        // The barrier has as many parties as the pool has threads. All 8 tasks block until the
        // last arrives, then call getInstance together; with fewer threads, get() would hang.
        val barrier = CyclicBarrier(8)
        val pool = Executors.newFixedThreadPool(8)
        val instances = (1..8).map { pool.submit<ServerPreference> { barrier.await(); ServerPreference.getInstance(app) } }
            .map { it.get() }
        pool.shutdown()
        // get() rethrows any task failure, and a set size of 1 means every thread got equal
        // instances.
        assertEquals(1, instances.toSet().size)
    }

    @Test
    fun keepsABearerSessionEncryptedAtRest() = runBlocking {
        val preference = ServerPreference.getInstance(app)
        preference.saveBearerSession("https://service.example", "access-secret", "refresh-secret", 42L, "device-1", "Pixel")

        val session = preference.readSession()
        assertTrue(session.isLinked)
        assertEquals("access-secret", session.accessToken)
        assertEquals("refresh-secret", session.refreshToken)
        assertEquals("device-1", session.deviceId)
        // The decrypted tokens come back, yet the file holds the enc1: marker and neither token.
        assertTrue(stored.contains("enc1:"))
        assertFalse(stored.contains("access-secret") || stored.contains("refresh-secret"))
    }

    @Test
    fun migratesPlaintextLeftByAnOlderVersion() = runBlocking {
        val scope = CoroutineScope(Dispatchers.IO + Job())
        PreferenceDataStoreFactory.create(scope = scope) { storeFile }.edit {
            it[stringPreferencesKey("auth_mode")] = ServerPreference.AUTH_MODE_BEARER
            it[stringPreferencesKey("server_url")] = "https://service.example"
            it[stringPreferencesKey("refresh_token")] = "plain-refresh"
        }
        // Cancelling and joining the scope makes this DataStore inactive before ServerPreference
        // opens the same file, since DataStore allows only one active instance per file in a
        // process.
        scope.coroutineContext[Job]!!.cancelAndJoin()

        val preference = ServerPreference.getInstance(app)
        assertEquals("plain-refresh", preference.readSession().refreshToken)

        // The first readSession returns the plaintext value and leaves the file rewritten
        // encrypted. The second read checks that the encrypted copy decodes to the same token.
        assertFalse(stored.contains("plain-refresh"))
        assertTrue(stored.contains("enc1:"))
        val session = preference.readSession()
        assertTrue(session.isLinked)
        assertEquals("plain-refresh", session.refreshToken)
    }

    @Test
    fun clearKeepsTheInstallationId() = runBlocking {
        val preference = ServerPreference.getInstance(app)
        val installationId = preference.getOrCreateInstallationId()
        preference.saveBearerSession("https://service.example", "a", "r", 42L, "device-1", "Pixel")

        preference.clear()

        assertFalse(preference.hasLinkedSession())
        // clear drops the session, but the installation id made before it is returned unchanged.
        assertEquals(installationId, preference.getOrCreateInstallationId())
    }
}
