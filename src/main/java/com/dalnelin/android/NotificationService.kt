package com.dalnelin.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The proxy service: in the foreground, it polls the device config, sends heartbeats and carries out
 * the IP resets that the server commands or the user asks for.
 */
class NotificationService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val deviceApiClient by lazy { DeviceApiClient(this) }
    private val preference by lazy { ServerPreference.getInstance(this) }
    private var pollingJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start comes from startForegroundService, so the service must reach the foreground
        // at once.
        startForeground(LoginActivity.NOTIFICATION_ID, buildNotification(getString(R.string.notification_connecting)))

        when (intent?.action) {
            // A null intent is the system restarting the sticky service.
            ACTION_START_SERVICE, null -> if (pollingJob?.isActive != true) {
                pollingJob = scope.launch { pollLoop() }
            }

            ACTION_MANUAL_IP_RESET -> scope.launch { runIpReset(commandId = null) }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun CoroutineScope.pollLoop() {
        while (isActive) {
            resendPendingIpResetAck()
            when (val result = deviceApiClient.fetchProxyConfig()) {
                is DeviceApiResult.Success -> {
                    deviceApiClient.sendHeartbeat()
                    val proxies = result.value.proxies
                    updateNotification(
                        if (proxies.isEmpty()) {
                            getString(R.string.notification_waiting_assignment)
                        } else {
                            getString(R.string.notification_active_count, proxies.size)
                        }
                    )
                    result.value.pendingIpResetCommandId?.let { runIpReset(it) }
                }

                is DeviceApiResult.Failure -> {
                    updateNotification(getString(R.string.notification_server_unreachable))
                    // An expired session or a blocked device will not recover by polling.
                    if (result.clearSession || result.stopProxyRuntime) {
                        Log.w(TAG, "Stopping: ${result.message}")
                        stopSelf()
                        return
                    }
                }
            }
            delay(POLL_INTERVAL_MS)
        }
    }

    private suspend fun resendPendingIpResetAck() {
        val pending = preference.readPendingIpResetAck() ?: return
        if (deviceApiClient.acknowledgeIpReset(pending.commandId, pending.success, pending.message) is DeviceApiResult.Success) {
            preference.clearPendingIpResetAck()
        }
    }

    /**
     * A null commandId is a reset that the user asked for, which the server does not await.
     */
    private suspend fun runIpReset(commandId: String?) {
        updateNotification(getString(R.string.notification_ip_reset_requested))
        val (success, message) = resetIp()
        Log.i(TAG, "IP reset success=$success message=$message")
        updateNotification(
            getString(if (success) R.string.notification_ip_reset_success else R.string.notification_ip_reset_failed)
        )
        if (commandId == null) {
            return
        }
        // The network is often still down just after airplane mode, so a failed ack is kept and
        // resent on the next round.
        if (deviceApiClient.acknowledgeIpReset(commandId, success, message) is DeviceApiResult.Failure) {
            preference.savePendingIpResetAck(commandId, success, message)
        }
    }

    /**
     * Airplane mode on, then off. Runs on the IO dispatcher, as toggleAirplaneMode blocks.
     */
    private suspend fun resetIp(): Pair<Boolean, String> {
        if (AirplaneAccessibilityService.isConnected()) {
            val enabled = AirplaneAccessibilityService.toggleAirplaneMode(true)
            return if (enabled.first) AirplaneAccessibilityService.toggleAirplaneMode(false) else enabled
        }
        if (AssistantSetup.isReadyForAirplaneToggle(this)) {
            val enabled = toggleThroughAssistant(true)
            return if (enabled.first) toggleThroughAssistant(false) else enabled
        }
        return false to AssistantSetup.setupSummary(this)
    }

    /**
     * The assistant gives no answer, so the result is judged by the global setting.
     */
    private suspend fun toggleThroughAssistant(targetEnabled: Boolean): Pair<Boolean, String> {
        val action = if (targetEnabled) AssistantService.ACTION_START_AIRPLANE_ON else AssistantService.ACTION_START_AIRPLANE_OFF
        startService(Intent(this, AssistantService::class.java).setAction(action))
        repeat(ASSISTANT_STATE_CHECKS) {
            val airplaneOn = Settings.Global.getInt(contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1
            if (airplaneOn == targetEnabled) {
                return true to "assistant toggle success"
            }
            delay(250)
        }
        return false to "state did not reach ${if (targetEnabled) "ON" else "OFF"}"
    }

    private fun buildNotification(text: String): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(true)
            .build()
    }

    private fun updateNotification(text: String) {
        getSystemService(NotificationManager::class.java)?.notify(LoginActivity.NOTIFICATION_ID, buildNotification(text))
    }

    companion object {
        private const val TAG = "DalnelinProxySvc"
        private const val CHANNEL_ID = "proxy_service"
        const val ACTION_START_SERVICE = "start_service"
        const val ACTION_MANUAL_IP_RESET = "manual_ip_reset"
        private const val POLL_INTERVAL_MS = 10_000L
        // About 10 s, as long as the accessibility service allows its own toggle.
        private const val ASSISTANT_STATE_CHECKS = 40
    }
}
