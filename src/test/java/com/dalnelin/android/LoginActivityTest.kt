/*
 * Tests LoginActivity, the dashboard, against a DeviceApiServer. It covers the labels and the
 * proxy service started on open, the proxy list and its clipboard text, the waiting, blocked and
 * 401 states, the assistant check behind the IP change button, and stopping the service. Every
 * dashboard is built through openDashboard so it lands in dashboards and is destroyed after the
 * test. Device records are changed after linkPhone and before the dashboard opens, so its first
 * fetch already sees them.
 */
package com.dalnelin.android

import android.app.AlertDialog
import android.content.ClipboardManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.dalnelin.android.stubs.DeviceApiServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : StandInServerFixture() {
    private val dashboards = mutableListOf<ActivityController<LoginActivity>>()

    /** Ends the dashboards' refresh loops, which would otherwise outlive the test. */
    @After
    fun destroyDashboards() = dashboards.forEach { it.destroy() }

    private fun openDashboard(): LoginActivity =
        Robolectric.buildActivity(LoginActivity::class.java).also { dashboards += it }.setup().get()

    private fun LoginActivity.text(id: Int): String = findViewById<TextView>(id)!!.text.toString()

    /**
     * The dot is judged by the drawable resource its background was made from, which tells
     * connected from disconnected.
     */
    private fun LoginActivity.statusDotResId(): Int = shadowOf(findViewById<View>(R.id.statusDot)!!.background).createdFromResId

    @Test
    fun opensWithItsLabelsAndStartsTheProxyService() {
        // Nothing is linked here: right after setup the dashboard shows its connected labels and
        // the assistant hint. It also starts NotificationService with start_service, the action
        // that launches the service's poll loop.
        val activity = openDashboard()

        assertEquals(activity.getString(R.string.app_name), activity.text(R.id.toolbar))
        assertEquals(activity.getString(R.string.connected), activity.text(R.id.connect))
        assertEquals(activity.getString(R.string.set_assistant_first), activity.text(R.id.changeIp))
        assertEquals(activity.getString(R.string.copy_proxy_to_clipboard), activity.text(R.id.copyButton))
        assertEquals(R.drawable.bg_status_dot_connected, activity.statusDotResId())
        val service = shadowOf(app).nextStartedService
        assertEquals(NotificationService::class.java.name, service.component!!.className)
        assertEquals("start_service", service.action)
    }

    @Test
    fun showsTheAssignedProxiesAndCopiesThem() {
        // Two proxies are added to the linked device's record before the dashboard opens.
        server.device(linkPhone(server)).proxies += listOf(
            DeviceApiServer.Proxy(8001, 9001, "alice", "pw1"),
            DeviceApiServer.Proxy(8002, 9002, "bob", "pw2")
        )
        val activity = openDashboard()
        // The count label shows the fetch has answered; only then is the traffic card checked.
        waitUntil { activity.text(R.id.connection) == activity.getString(R.string.connection_active_count, 2) }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.trafficCard)!!.visibility)

        activity.findViewById<View>(R.id.copyButton)!!.performClick()

        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        // Each proxy gives an HTTP line and a SOCKS5 line in host:port:user:password form on
        // 127.0.0.1. Proxies are separated by a --- line, with no trailing newline.
        assertEquals(
            "HTTP: 127.0.0.1:8001:alice:pw1\nSOCKS5: 127.0.0.1:9001:alice:pw1\n---\n" +
                "HTTP: 127.0.0.1:8002:bob:pw2\nSOCKS5: 127.0.0.1:9002:bob:pw2",
            clip.toString()
        )
    }

    @Test
    fun waitsWhileNoProxyIsAssigned() {
        linkPhone(server)
        val activity = openDashboard()

        // An empty proxy list is not an error: the dot stays connected and the traffic card is
        // hidden.
        waitUntil { activity.text(R.id.connection) == activity.getString(R.string.connection_waiting_assignment) }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.trafficCard)!!.visibility)
        assertEquals(R.drawable.bg_status_dot_connected, activity.statusDotResId())
    }

    @Test
    fun showsTheBlockedStateOn402() {
        // Blocking the device makes the server answer 402. The text shown names the device by
        // linkPhone's default name, the button offers connect again, and the screen stays open,
        // unlike on 401.
        server.device(linkPhone(server)).blocked = true
        val activity = openDashboard()

        waitUntil { activity.text(R.id.connection) == "Trial expired for Test phone." }
        assertEquals(activity.getString(R.string.connect), activity.text(R.id.connect))
        assertEquals(R.drawable.bg_status_dot_disconnected, activity.statusDotResId())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun goesBackToTheLinkScreenOn401() {
        linkPhone(server)
        // With the stored token rejected, the dashboard clears the session, returns to
        // LinkMethodActivity and finishes.
        server.expireAccessTokens()
        val activity = openDashboard()

        waitUntil { activity.isFinishing }
        assertNotNull(nextStartedActivity(LinkMethodActivity::class.java))
        assertFalse(runBlocking { ServerPreference.getInstance(app).hasLinkedSession() })
    }

    @Test
    fun changeIpNeedsAnAssistantAndThenAsksTheServiceForAReset() {
        val activity = openDashboard()
        // Clearing the services started during setup lets the null check below show that the first
        // click started none.
        shadowOf(app).clearStartedServices()

        activity.findViewById<View>(R.id.changeIp)!!.performClick()
        // Without an assistant, the click only shows the assistant-required dialog.
        assertEquals(activity.getString(R.string.assistant_required_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertNull(shadowOf(app).nextStartedService)

        // The voice interaction setting alone makes the phone ready. The second click then sends
        // manual_ip_reset and shows the requested label at once.
        Settings.Secure.putString(app.contentResolver, "voice_interaction_service", "com.dalnelin.android/.AssistantService")
        activity.findViewById<View>(R.id.changeIp)!!.performClick()
        assertEquals("manual_ip_reset", shadowOf(app).nextStartedService.action)
        assertEquals(activity.getString(R.string.ip_reset_requested_label), activity.text(R.id.connection))
    }

    @Test
    fun stopConfirmationStopsTheService() {
        val activity = openDashboard()
        activity.findViewById<View>(R.id.stop)!!.performClick()

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the click; the process exit, posted 100 ms later on the paused main looper whose clock
        // this test never advances, does not run and end the test JVM.
        shadowOf(Looper.getMainLooper()).idle()

        // stopService through the application is recorded as the next stopped service.
        assertEquals(NotificationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
