/*
 * Main screen for the proxy service: it starts NotificationService when created and on demand,
 * sends it a manual IP-reset request once the assistant setup reports ready, and shows what the
 * service is serving. Three lifecycleScope loops keep the screen current: the proxy configuration
 * is fetched off the main thread every 10 s and rendered by showAllProxyDetails, network
 * connections are listed every 5 s, and this app's traffic is sampled every 2 s while
 * hasActiveProxies is true. That flag and the traffic baseline fields are shared state, written by
 * showAllProxyDetails and showBlockedDeviceState and read by updateTrafficStats, all on the main
 * thread. API failures either send the user back to LinkMethodActivity or freeze the screen in a
 * blocked state.
 */
package com.dalnelin.android

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.TrafficStats
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dalnelin.android.databinding.ActivityLoginBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.system.exitProcess

class LoginActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "DalnelinLogin"
        const val NOTIFICATION_ID = 20340
    }

    private lateinit var binding: ActivityLoginBinding
    /**
     * Text put on the clipboard by the copy button; it stays empty until showAllProxyDetails
     * receives a non-empty proxy list.
     */
    private var proxyListText: String = ""
    /**
     * Built on first use, which is the first fetchProxyConfig call on an IO thread; the default
     * lazy mode synchronizes that first initialization.
     */
    private val deviceApiClient by lazy { DeviceApiClient(this) }

    // Compteur de trafic
    private var lastRxBytes = 0L
    private var lastTxBytes = 0L
    /**
     * A negative baseline means no sample has been taken yet, so the next updateTrafficStats call
     * records counters instead of displaying anything. showAllProxyDetails sets it back to -1 when
     * the proxy list empties, so the next session's totals start from zero.
     */
    private var baselineRxBytes = -1L
    private var baselineTxBytes = -1L
    private var lastTrafficTime = 0L
    /**
     * Gates the 2 s traffic loop; only main-thread UI methods write it, so reads and writes happen
     * on one thread.
     */
    private var hasActiveProxies = false
    /**
     * Registered in a field initializer so registration happens before the activity reaches
     * STARTED, as the Activity Result API requires; on return from the write-settings screen the
     * IP-reset button label is recomputed.
     */
    private val writeSettingsLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        updateIpResetUiState()
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Demander l'exemption de l'economie d'energie
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Checked on every creation, so the exemption screen reappears each time the activity is
        // created until the app is exempt.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = Uri.parse("package:$packageName")
                }
            )
        }

        // Masquer la carte trafic initialement
        binding.trafficCard.visibility = android.view.View.GONE

        binding.stop.setOnClickListener {
            AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.exit_confirm_title))
                .setMessage(getString(R.string.exit_confirm_message))
                .setPositiveButton(getString(R.string.stop_action)) { dialog, _ ->
                    stopService(Intent(applicationContext, NotificationService::class.java))
                    dialog.dismiss()
                    // The process exits 100 ms later on the main looper rather than at once, so
                    // the stop request and dialog dismissal are issued first; exitProcess then
                    // ends every coroutine loop along with the process.
                    Handler(Looper.getMainLooper()).postDelayed({
                        exitProcess(0)
                    }, 100)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show()
        }
        binding.connect.setOnClickListener {
            startProxyService()
        }
        binding.changeIp.setOnClickListener {
            requestManualIpReset()
        }
        binding.copyButton.setOnClickListener {
            getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), proxyListText))
        }
        updateIpResetUiState()
        refreshNetworkConnections()

        // Demarrer automatiquement le service
        startProxyService()

        // Boucle qui charge les proxies toutes les 10s
        startUiRefreshLoop()
    }

    override fun onResume() {
        super.onResume()
        // Recomputed on each resume because the assistant may have been configured in system
        // settings while this screen was in the background.
        updateIpResetUiState()
    }

    /**
     * Sends ACTION_START_SERVICE to NotificationService; from Android O a foreground start is
     * used, and the service must then call startForeground. The button text and status dot are set
     * as soon as the intent is sent; later fetches overwrite them from the server's answer.
     */
    private fun startProxyService() {
        binding.connect.text = getString(R.string.start_connecting)
        binding.connect.isEnabled = false

        val intent = Intent(this, NotificationService::class.java)
        intent.action = NotificationService.ACTION_START_SERVICE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
        binding.connect.text = getString(R.string.connected)
        updateStatusDot(true)
    }

    private fun requestManualIpReset() {
        Log.i(TAG, "requestManualIpReset invoked")
        // Without a ready assistant setup the reset intent is not sent; the dialog offers the
        // settings screens instead.
        if (!isAssistantConfigured()) {
            showAssistantRequiredDialog()
            return
        }

        val intent = Intent(this, NotificationService::class.java).apply {
            action = NotificationService.ACTION_MANUAL_IP_RESET
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
        // The label only says the request was sent; the next 10 s fetch replaces it with the proxy
        // count or the waiting text.
        binding.connection.text = getString(R.string.ip_reset_requested_label)
        Toast.makeText(this, getString(R.string.ip_reset_requested_toast), Toast.LENGTH_SHORT).show()
    }

    private fun updateIpResetUiState() {
        binding.changeIp.alpha = 1f
        // Alpha is forced to 1 in both cases, so the button always looks enabled and a tap without
        // assistant setup leads to the explanation dialog.
        binding.changeIp.text = if (isAssistantConfigured()) {
            getString(R.string.change_ip)
        } else {
            getString(R.string.set_assistant_first)
        }
    }

    private fun isAssistantConfigured(): Boolean = AssistantSetup.isReadyForAirplaneToggle(this)

    private fun canWriteSystemSettings(): Boolean = Settings.System.canWrite(this)

    private fun hasWriteSecureSettingsPermission(): Boolean {
        return checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED
    }

    private fun showAssistantRequiredDialog() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.assistant_required_title))
            .setMessage(getString(R.string.assistant_required_message))
            .setPositiveButton(getString(R.string.open_settings)) { _, _ ->
                openAssistantSettings()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun showWriteSettingsRequiredDialog() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.write_settings_required_title))
            .setMessage(getString(R.string.write_settings_required_message))
            .setPositiveButton(getString(R.string.open_settings)) { _, _ ->
                openWriteSettingsPermission()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun showSecureSettingsRequiredDialog() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.secure_settings_required_title))
            .setMessage(getString(R.string.secure_settings_required_message))
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Opens this app's write-settings page through writeSettingsLauncher so its result callback
     * refreshes the button; if no activity handles that intent, the general settings screen opens
     * without a result callback.
     */
    private fun openWriteSettingsPermission() {
        val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).apply {
            data = Uri.parse("package:$packageName")
        }
        if (intent.resolveActivity(packageManager) != null) {
            writeSettingsLauncher.launch(intent)
        } else {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    private fun openAssistantSettings() {
        openAssistantSettingsFallback()
    }

    /**
     * Tries each settings screen in order and opens the first that resolves; on a device without
     * the assist gesture screen, for example, the third intent is skipped and the main settings
     * open. Exceptions from resolving or starting are swallowed so the next candidate is tried,
     * and the toast appears only when none could be started.
     */
    private fun openAssistantSettingsFallback() {
        val fallbackIntents = listOf(
            Intent(Settings.ACTION_VOICE_INPUT_SETTINGS),
            Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS),
            Intent("android.settings.ASSIST_GESTURE_SETTINGS"),
            Intent(Settings.ACTION_SETTINGS)
        )
        for (intent in fallbackIntents) {
            try {
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                    return
                }
            } catch (_: Exception) {}
        }
        Toast.makeText(this, getString(R.string.assistant_settings_unavailable), Toast.LENGTH_SHORT).show()
    }

    private fun updateStatusDot(connected: Boolean) {
        binding.statusDot.setBackgroundResource(
            if (connected) R.drawable.bg_status_dot_connected
            else R.drawable.bg_status_dot_disconnected
        )
    }

    /**
     * All three loops run in lifecycleScope, so destroying the activity cancels them. Each loop
     * runs its body once before its first delay, so proxies, networks and traffic refresh right
     * away.
     */
    private fun startUiRefreshLoop() {
        lifecycleScope.launch(Dispatchers.IO) {
            while (isActive) {
                val config = fetchProxyConfig()
                // Rendering is handed to the main thread as a child coroutine, so the IO loop does
                // not wait for it before its 10 s delay; a null config leaves the screen as it
                // was.
                launch(Dispatchers.Main) {
                    if (config != null) showAllProxyDetails(config)
                }
                delay(10_000)
            }
        }
        lifecycleScope.launch(Dispatchers.Main) {
            while (isActive) {
                refreshNetworkConnections()
                delay(5_000)
            }
        }
        lifecycleScope.launch(Dispatchers.Main) {
            while (isActive) {
                // While no proxies are active the counters are not sampled, so the baseline stays
                // as last set.
                if (hasActiveProxies) {
                    updateTrafficStats()
                }
                delay(2_000) // Mise a jour du trafic toutes les 2 secondes
            }
        }
    }

    /**
     * Samples this app's UID byte counters, which are cumulative, and shows session totals against
     * the baseline plus the rate since the previous sample. Example: with samples 2 s apart and
     * received bytes rising by 409,600, the download speed is 204,800 B/s, shown as 200.0 KB/s.
     */
    private fun updateTrafficStats() {
        val uid = android.os.Process.myUid()
        val totalRx = TrafficStats.getUidRxBytes(uid)
        val totalTx = TrafficStats.getUidTxBytes(uid)
        val currentTime = SystemClock.elapsedRealtime()

        // TrafficStats returns UNSUPPORTED when the counters are unavailable; only received bytes
        // are checked, and no state is touched in that case.
        if (totalRx == TrafficStats.UNSUPPORTED.toLong()) return

        // The first sample after a reset only records the starting point, so totals and speed
        // appear from the next 2 s tick on.
        if (baselineRxBytes < 0) {
            baselineRxBytes = totalRx
            baselineTxBytes = totalTx
            lastRxBytes = totalRx
            lastTxBytes = totalTx
            lastTrafficTime = currentTime
            return
        }

        val downloadSessionTotal = totalRx - baselineRxBytes
        val uploadSessionTotal = totalTx - baselineTxBytes

        // Calcul de la vitesse (bytes/seconde)
        val timeDiffSeconds = (currentTime - lastTrafficTime) / 1000.0
        // Two samples at the same elapsed millisecond would divide by zero, so the speed line then
        // keeps its previous text.
        if (timeDiffSeconds > 0) {
            val downloadSpeed = ((totalRx - lastRxBytes) / timeDiffSeconds).toLong()
            val uploadSpeed = ((totalTx - lastTxBytes) / timeDiffSeconds).toLong()

            // A counter lower than the previous sample gives a negative delta, which is clamped to
            // 0 B/s.
            binding.currentSpeed.text =
                "↓ ${formatSpeed(maxOf(0, downloadSpeed))}   ↑ ${formatSpeed(maxOf(0, uploadSpeed))}"
        }

        // Mise a jour des totaux
        binding.downloadTotal.text = formatBytes(downloadSessionTotal)
        binding.uploadTotal.text = formatBytes(uploadSessionTotal)

        // Memoriser pour le prochain calcul
        lastRxBytes = totalRx
        lastTxBytes = totalTx
        lastTrafficTime = currentTime
    }

    /**
     * Uses binary units with one decimal below a gigabyte and two above; for example 1536 gives
     * 1.5 KB and 1,048,576 gives 1.0 MB. The decimal separator follows the default locale because
     * String.format uses it.
     */
    private fun formatBytes(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
        bytes < 1024 * 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
        else -> "%.2f GB".format(bytes / (1024.0 * 1024.0 * 1024.0))
    }

    private fun formatSpeed(bytesPerSecond: Long): String = "${formatBytes(bytesPerSecond)}/s"

    /**
     * Maps the client result to a config or null. On failure clearSession is checked before
     * stopProxyRuntime, so when both are set only session recovery runs; a failure with neither
     * flag just returns null and the screen keeps its last state.
     */
    private suspend fun fetchProxyConfig(): ProxyConfigResponse? {
        return when (val result = deviceApiClient.fetchProxyConfig()) {
            is DeviceApiResult.Success -> result.value
            is DeviceApiResult.Failure -> {
                when {
                    result.clearSession -> {
                        launchSessionRecovery(result.message)
                    }
                    result.stopProxyRuntime -> {
                        showBlockedDeviceState(result.message)
                    }
                }
                null
            }
        }
    }

    /**
     * Called from the IO loop, so the toast, navigation and finish are posted to the main thread;
     * finishing destroys the activity and with it the refresh loops.
     */
    private fun launchSessionRecovery(message: String) {
        lifecycleScope.launch(Dispatchers.Main) {
            Toast.makeText(this@LoginActivity, message, Toast.LENGTH_LONG).show()
            startActivity(Intent(this@LoginActivity, LinkMethodActivity::class.java))
            finish()
        }
    }

    /**
     * Leaves the loops running: clearing hasActiveProxies stops traffic sampling, and a later
     * successful fetch with proxies shows the traffic card and resumes sampling, while the connect
     * button stays disabled.
     */
    private fun showBlockedDeviceState(message: String) {
        lifecycleScope.launch(Dispatchers.Main) {
            binding.connection.text = message
            binding.connect.text = getString(R.string.connect)
            binding.connect.isEnabled = false
            binding.trafficCard.visibility = android.view.View.GONE
            hasActiveProxies = false
            updateStatusDot(false)
            Toast.makeText(this@LoginActivity, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Builds one two-line entry per network known to ConnectivityManager, skipping networks whose
     * capabilities are unavailable; entries are separated by a blank line.
     */
    private fun refreshNetworkConnections() {
        val manager = getSystemService(android.net.ConnectivityManager::class.java) ?: return
        val entries = manager.allNetworks.mapNotNull { network ->
            val capabilities = manager.getNetworkCapabilities(network) ?: return@mapNotNull null
            val properties = manager.getLinkProperties(network)
            // A network with several transports gets the first matching label in this order, Wi-Fi
            // before cellular, ethernet and VPN.
            val transport = when {
                capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
                capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellulaire"
                capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
                capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
                else -> "Reseau"
            }
            // VALIDATED means the system's connectivity check succeeded on this network, not only
            // that it is connected.
            val internet = if (capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                getString(R.string.network_internet_ok)
            } else {
                getString(R.string.network_no_internet)
            }
            // Link-local fe80 addresses are dropped, duplicates removed and at most two kept;
            // missing link properties give "-", while a network with properties but no remaining
            // address gives an empty second line.
            val addresses = properties
                ?.linkAddresses
                ?.mapNotNull { linkAddress -> linkAddress.address?.hostAddress }
                ?.filterNot { address -> address.startsWith("fe80", ignoreCase = true) }
                ?.distinct()
                ?.take(2)
                ?.joinToString(" | ")
                ?: "-"

            "$transport - $internet\n$addresses"
        }

        binding.networkConnections.text = if (entries.isEmpty()) {
            getString(R.string.network_connections_empty)
        } else {
            entries.joinToString("\n\n")
        }
    }

    /**
     * Renders a config on the main thread. An empty list shows the waiting text, hides traffic and
     * resets the baseline; otherwise every proxy contributes an HTTP and a SOCKS5 line in the form
     * address:port:username:password, with blocks separated by ---, and the screen shows only the
     * count.
     */
    fun showAllProxyDetails(config: ProxyConfigResponse) {
        if (config.proxies.isEmpty()) {
            binding.connection.text = getString(R.string.connection_waiting_assignment)
            binding.connect.text = getString(R.string.connected)
            binding.connect.isEnabled = false
            binding.trafficCard.visibility = android.view.View.GONE
            hasActiveProxies = false
            // Reset so a later assignment measures its session from zero instead of including
            // earlier traffic.
            baselineRxBytes = -1L
            baselineTxBytes = -1L
            updateStatusDot(true)
            return
        }

        val sb = StringBuilder()
        config.proxies.forEachIndexed { index, proxy ->
            if (index > 0) sb.append("\n---\n")
            sb.append("HTTP: ${config.serverAddr}:${proxy.httpPort}:${proxy.username}:${proxy.password}\n")
            sb.append("SOCKS5: ${config.serverAddr}:${proxy.socks5Port}:${proxy.username}:${proxy.password}")
        }

        // proxyListText keeps the full list including usernames and passwords, not the count shown
        // on screen.
        proxyListText = sb.toString()
        binding.connection.text = getString(R.string.connection_active_count, config.proxies.size)
        binding.connect.text = getString(R.string.connected)
        binding.connect.isEnabled = false

        binding.trafficCard.visibility = android.view.View.VISIBLE
        // Enables the 2 s traffic loop; the baseline is kept if already set, so totals continue
        // across successive fetches.
        hasActiveProxies = true

        updateStatusDot(true)
    }
}
