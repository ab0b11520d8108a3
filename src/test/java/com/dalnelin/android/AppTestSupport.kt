package com.dalnelin.android

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.dalnelin.android.stubs.AndroidKeyStoreStandIn
import com.dalnelin.android.stubs.DeviceApiServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** A fresh app: the keystore stand-in installed, and no ServerPreference left from another test. */
fun resetApp() {
    AndroidKeyStoreStandIn.install()
    ServerPreference.INSTANCE = null
}

/** A test on a fresh app against the device-API stand-in. */
abstract class StandInServerFixture {
    protected val server = DeviceApiServer()
    protected val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun resetAppState() = resetApp()

    @After
    fun closeServer() = server.close()
}

/** Runs the main looper's work until [condition] holds; the app's network calls run on other threads. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "timed out waiting" }
        Thread.sleep(20)
    }
}

/** The next started activity of [type], skipping others (such as the battery-optimization screen). */
fun nextStartedActivity(type: Class<out Activity>): Intent? {
    val application = shadowOf(RuntimeEnvironment.getApplication())
    while (true) {
        val intent = application.nextStartedActivity ?: return null
        if (intent.component?.className == type.name) return intent
    }
}

/** The browser's part of the sign-in: requests the authorize page and returns where it redirects. */
fun followAuthorizeRedirect(authorizeUri: Uri): Uri {
    val connection = URL(authorizeUri.toString()).openConnection() as HttpURLConnection
    connection.instanceFollowRedirects = false
    try {
        check(connection.responseCode == 302) { "authorize answered ${connection.responseCode}" }
        return Uri.parse(connection.getHeaderField("Location"))
    } finally {
        connection.disconnect()
    }
}

/**
 * Links the phone to [server] as its user would: the login begins, the browser follows the authorize
 * redirect, and the redirect URI comes back to LinkMethodActivity. Returns the new device's id.
 */
fun linkPhone(server: DeviceApiServer, deviceName: String = "Test phone"): String {
    val controller = Robolectric.buildActivity(LinkMethodActivity::class.java).setup()
    val activity = controller.get()
    val begun = runBlocking {
        DeviceApiClient(activity).beginAccountLogin(activity, "localhost:${server.port}", deviceName)
    }
    check(begun.isSuccess) { "login did not begin: $begun" }
    val authorizeUri = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.data!!
    controller.newIntent(Intent(Intent.ACTION_VIEW, followAuthorizeRedirect(authorizeUri)))
    waitUntil { activity.isFinishing }
    nextStartedActivity(LoginActivity::class.java)
    return server.devices.keys.single()
}
