/*
 * Drives LinkMethodActivity as a user would. The connect button opens the authorize page, a full
 * link is followed by a relaunch that goes straight to the dashboard, and several redirects fail
 * in different ways. The login calls run in lifecycleScope away from the test thread, so each test
 * waits with waitUntil on something visible, such as the status text or the activity finishing.
 */
package com.dalnelin.android

import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkMethodActivityTest : StandInServerFixture() {
    @Test
    fun unlinkedPhoneStaysAndItsButtonOpensTheAuthorizePage() {
        val activity = Robolectric.buildActivity(LinkMethodActivity::class.java).setup().get()
        // The typed name must reach the authorize URI as device_name.
        activity.findViewById<EditText>(R.id.deviceNameInput)!!.setText("Pixel 8")
        activity.findViewById<Button>(R.id.connectAccountButton)!!.performClick()
        val statusText = activity.findViewById<TextView>(R.id.statusText)!!
        // The hint is set only after beginAccountLogin returns inside lifecycleScope, so the test
        // polls for it.
        waitUntil { statusText.text.toString() == activity.getString(R.string.account_login_browser_hint) }

        // A begun login leaves the screen open. Only a completed redirect or an already linked
        // session finishes it.
        assertFalse(activity.isFinishing)
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        val uri = browser.data!!
        // No server is typed on this screen, so the address comes from
        // BuildConfig.DEFAULT_PUBLIC_SERVER_URL. Here it leads to service.example, whose redirect
        // is the custom-scheme URI rather than the app link that portal.example gets.
        assertEquals("https://service.example/connect/authorize", uri.buildUpon().clearQuery().build().toString())
        assertEquals("dalnelin-android", uri.getQueryParameter("client_id"))
        assertEquals("dalnelin.android://oauth/callback", uri.getQueryParameter("redirect_uri"))
        assertEquals("S256", uri.getQueryParameter("code_challenge_method"))
        assertEquals("Pixel 8", uri.getQueryParameter("device_name"))
        assertFalse(uri.getQueryParameter("state").isNullOrBlank())
    }

    @Test
    fun linksThroughTheServerAndTheNextLaunchOpensTheDashboard() {
        // linkPhone runs the begin step, the authorize redirect and the callback. The name must
        // reach the server, and the stored session must name that server and device.
        val deviceId = linkPhone(server, "Pixel 8")

        assertEquals("Pixel 8", server.device(deviceId).deviceName)
        val session = runBlocking { ServerPreference.getInstance(app).readSession() }
        assertTrue(session.isLinked)
        assertEquals(server.baseUrl, session.serverUrl)
        assertEquals(deviceId, session.deviceId)

        // A fresh launch without a callback URI finds the linked session in onCreate, opens
        // LoginActivity and finishes.
        val next = Robolectric.buildActivity(LinkMethodActivity::class.java).setup().get()
        waitUntil { next.isFinishing }
        assertNotNull(nextStartedActivity(LoginActivity::class.java))
    }

    @Test
    fun failedRedirectsEndInTheirMessageAndNoSession() {
        // One activity takes every redirect through newIntent, as the single-task screen would.
        // Each round begins a new login to get a fresh state.
        val controller = Robolectric.buildActivity(LinkMethodActivity::class.java).setup()
        val activity = controller.get()
        val statusText = activity.findViewById<TextView>(R.id.statusText)!!
        // A wrong state gives the expired message even with a code present. With the right state,
        // an error and a missing code both give the interrupted message.
        val cases = listOf<Pair<(String) -> String, Int>>(
            { _: String -> "state=wrong&code=abc" } to R.string.account_login_expired_message,
            { state: String -> "state=$state&error=access_denied" } to R.string.login_interrupted_message,
            { state: String -> "state=$state" } to R.string.login_interrupted_message,
            // A code the server never issued: the exchange fails.
            { state: String -> "state=$state&code=unknown" } to R.string.generic_connection_error,
        )
        for ((query, message) in cases) {
            runBlocking { DeviceApiClient(activity).beginAccountLogin(activity, "localhost:${server.port}", null) }
            val state = shadowOf(app).nextStartedActivity.data!!.getQueryParameter("state")!!
            // Clearing the text lets waitUntil tell this round's message from the previous one.
            statusText.text = ""
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("dalnelin.android://oauth/callback?" + query(state))))
            waitUntil { statusText.text.isNotEmpty() }
            assertEquals(activity.getString(message), statusText.text.toString())
        }
        // No case links the phone: the screen stays open, no session is stored and the server has
        // no device.
        assertFalse(activity.isFinishing)
        assertFalse(runBlocking { ServerPreference.getInstance(app).hasLinkedSession() })
        assertTrue(server.devices.isEmpty())
    }
}
