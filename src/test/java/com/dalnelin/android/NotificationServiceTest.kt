/*
 * Runs NotificationService against a DeviceApiServer and checks its notification text, its
 * heartbeats, IP resets through the accessibility service or the assistant, and the resending of a
 * failed ack. It also checks the stop on a blocked device. Every service built goes into services
 * so that @After destroys it, and onDestroy cancels the service's scope and so its poll loop.
 * Airplane mode is the global AIRPLANE_MODE_ON setting, which the test flips itself wherever the
 * system would.
 */
package com.dalnelin.android

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import android.view.accessibility.AccessibilityNodeInfo
import com.dalnelin.android.stubs.DeviceApiServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class NotificationServiceTest : StandInServerFixture() {
    private val services = mutableListOf<ServiceController<*>>()

    @After
    fun destroyServices() = services.forEach { it.destroy() }

    /**
     * Starts with the start_service action. onStartCommand goes to the foreground and launches the
     * poll loop on the IO dispatcher.
     */
    private fun startProxyService(): NotificationService =
        Robolectric.buildService(NotificationService::class.java, Intent("start_service"))
            .also { services += it }.create().startCommand(0, 1).get()

    /**
     * Reads the text of the single notification the service keeps under
     * LoginActivity.NOTIFICATION_ID, or null while none is posted.
     */
    private fun notificationText(): String? =
        shadowOf(app.getSystemService(NotificationManager::class.java)!!).getNotification(LoginActivity.NOTIFICATION_ID)
            ?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /**
     * The ack saved after a failed acknowledge, or null when none is waiting.
     */
    private fun pendingAck() = runBlocking { ServerPreference.getInstance(app).readPendingIpResetAck() }

    /**
     * The accessibility service as the system connects it, in front of Quick Settings whose airplane
     * tile flips the global setting when clicked.
     */
    private fun connectAccessibilityService(): AccessibilityNodeInfo {
        val service = Robolectric.buildService(AirplaneAccessibilityService::class.java).also { services += it }.create().get()
        // A clickable, enabled node labelled Airplane mode. Its click listener flips the setting,
        // so two clicks leave airplane mode where it began.
        val tile = AccessibilityNodeInfo.obtain().apply {
            text = "Airplane mode"
            isClickable = true
            isEnabled = true
        }
        shadowOf(tile).setOnPerformActionListener { _, _ ->
            val on = Settings.Global.getInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1
            Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, if (on) 0 else 1)
            true
        }
        // The tile is the only child of the active window's root.
        shadowOf(service).setRootInActiveWindow(AccessibilityNodeInfo.obtain().also { shadowOf(it).addChild(tile) })
        // What onServiceConnected does first; the rest of it needs the system's service connection.
        AirplaneAccessibilityService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, service)
        return tile
    }

    @Test
    fun showsTheAssignedProxiesAndSendsHeartbeats() {
        val device = server.device(linkPhone(server))
        device.proxies += listOf(DeviceApiServer.Proxy(8001, 9001, "a", "b"), DeviceApiServer.Proxy(8002, 9002, "c", "d"))

        val service = startProxyService()

        // The service went to the foreground under the same id that notificationText reads.
        assertEquals(LoginActivity.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        waitUntil { notificationText() == app.getString(R.string.notification_active_count, 2) }
        // Heartbeats follow only a successful config fetch, so any heartbeat shows the loop got
        // through a round.
        assertTrue(device.heartbeats.isNotEmpty())
    }

    @Test
    fun carriesOutAQueuedIpResetThroughAccessibilityAndAcknowledgesIt() {
        val device = server.device(linkPhone(server))
        // The queued command comes back as pendingIpResetCommandId in a config. Accessibility is
        // connected before the start, so resetIp takes it ahead of the assistant.
        val commandId = server.queueIpReset(device.deviceId)
        val tile = connectAccessibilityService()

        startProxyService()

        waitUntil { device.ipResetAcks.isNotEmpty() }
        // There must be one ack with success and the accessibility message, and two tile clicks,
        // on then off. Airplane mode must end back at 0, with the success notification shown.
        assertEquals(mapOf("commandId" to commandId, "success" to true, "message" to "quick settings toggle success"), device.ipResetAcks.single())
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK, AccessibilityNodeInfo.ACTION_CLICK), shadowOf(tile).performedActions)
        assertEquals(0, Settings.Global.getInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON))
        assertEquals(app.getString(R.string.notification_ip_reset_success), notificationText())
    }

    @Test
    fun manualResetGoesThroughTheAssistant() {
        val resolver = app.contentResolver
        // Only the voice interaction setting is written and no phone is linked. The manual reset
        // makes no server call, because a null commandId returns before any ack.
        Settings.Secure.putString(resolver, "voice_interaction_service", "com.dalnelin.android/.AssistantService")

        Robolectric.buildService(NotificationService::class.java, Intent("manual_ip_reset"))
            .also { services += it }.create().startCommand(0, 1)

        // Each assistant session turns airplane mode as the system's voice action does.
        for ((action, airplaneOn) in listOf("start" to 1, "stop" to 0)) {
            // Each toggleThroughAssistant starts AssistantService, then checks the setting every
            // 250 ms, 40 times. The test answers by writing the setting, so both the start and the
            // stop must come before those checks run out.
            waitUntil { shadowOf(app).peekNextStartedService() != null }
            val intent = shadowOf(app).nextStartedService
            assertEquals(AssistantService::class.java.name, intent.component!!.className)
            assertEquals(action, intent.action)
            Settings.Global.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, airplaneOn)
        }
        waitUntil { notificationText() == app.getString(R.string.notification_ip_reset_success) }
    }

    @Test
    fun keepsAFailedAckAndResendsIt() {
        val device = server.device(linkPhone(server))
        val commandId = server.queueIpReset(device.deviceId)
        // The server refuses only the first ack, so the first service saves it and the second
        // resends it.
        server.failingIpResetAcks = 1

        // Neither accessibility nor an assistant is set up, so the reset fails, and so does its ack.
        startProxyService()
        // The reset fails because no toggle path is ready, and its ack is kept rather than lost.
        waitUntil { pendingAck() != null }
        assertEquals(app.getString(R.string.notification_ip_reset_failed), notificationText())
        assertTrue(device.ipResetAcks.isEmpty())

        // Destroying the first service cancels its loop. The second start calls
        // resendPendingIpResetAck at the top of its first round, which clears the saved ack once
        // the server takes it.
        services.removeAt(0).destroy()
        startProxyService()

        waitUntil { device.ipResetAcks.isNotEmpty() && pendingAck() == null }
        val ack = device.ipResetAcks.single()
        assertEquals(commandId, ack["commandId"])
        // The resent ack keeps the failure and the setup summary that resetIp returned.
        assertEquals(false, ack["success"])
        assertEquals(AssistantSetup.setupSummary(app), ack["message"])
    }

    @Test
    fun stopsOnABlockedDevice() {
        // On a blocked device the fetch fails with clearSession or stopProxyRuntime set. The loop
        // posts the unreachable text, then calls stopSelf and returns.
        server.device(linkPhone(server)).blocked = true

        val service = startProxyService()

        waitUntil { shadowOf(service).isStoppedBySelf }
        assertEquals(app.getString(R.string.notification_server_unreachable), notificationText())
    }
}
