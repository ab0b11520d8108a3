/*
 * Switches airplane mode by driving the Quick Settings UI through an accessibility service. The
 * companion reaches the live instance recorded on connect. A caller thread posts the work to the
 * main looper, then blocks on a one-shot latch until a result pair is set or the timeout passes.
 * On the main thread, the flow checks the current setting and opens Quick Settings. It then polls
 * for a node whose text or description matches a keyword, clicks it or a clickable ancestor, and
 * polls the global setting until it matches. Every terminal branch sets the result before counting
 * down the latch, and four of the six close Quick Settings first.
 */
package com.dalnelin.android

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Strategy:
 * - open Quick Settings
 * - click the "Airplane mode" tile when visible
 */
class AirplaneAccessibilityService : AccessibilityService() {

    /**
     * All UI steps and their retry delays run on the main thread. If toggleInternalBlocking is
     * called from the main thread, the posted work cannot run until the latch has already timed
     * out.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Records this as the shared instance. It ORs the view-ID and interactive-window flags into
     * the existing service info, so flags that are already set are kept.
     */
    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        serviceInfo = serviceInfo.apply {
            flags = flags or AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS or
                AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS
        }
        Log.i(TAG, "Accessibility service connected")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // No passive tracking required for this flow.
    }

    override fun onInterrupt() {
        // Nothing to clean up.
    }

    override fun onDestroy() {
        // Clears the shared instance only if it still points at this service, so a newer connected
        // instance is not dropped.
        if (instance === this) {
            instance = null
        }
        super.onDestroy()
    }

    /**
     * Blocks the caller until the main-thread flow counts down the latch or timeoutMs elapses. The
     * reference starts with a non-null default, so the final read never sees null.
     */
    private fun toggleInternalBlocking(targetEnabled: Boolean, timeoutMs: Long): Pair<Boolean, String> {
        val latch = CountDownLatch(1)
        val result = AtomicReference<Pair<Boolean, String>>(false to "timeout")

        val posted = mainHandler.post {
            startToggle(targetEnabled, result, latch)
        }

        // post returns false when the main looper is exiting. Nothing would ever count down the
        // latch, so the method returns at once.
        if (!posted) {
            return false to "cannot post toggle request"
        }

        // On timeout, the main-thread flow may still be running, and it can later set the result
        // and close Quick Settings. This call only stops waiting.
        if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
            return false to "timeout waiting for quick settings toggle"
        }

        return result.get()
    }

    private fun startToggle(
        targetEnabled: Boolean,
        resultRef: AtomicReference<Pair<Boolean, String>>,
        latch: CountDownLatch
    ) {
        // If the setting already matches, it reports success without touching the UI. For example,
        // a target of true with AIRPLANE_MODE_ON = 1 gives "already ON".
        val alreadyInState = currentAirplaneState() == targetEnabled
        if (alreadyInState) {
            resultRef.set(true to "already ${if (targetEnabled) "ON" else "OFF"}")
            latch.countDown()
            return
        }

        val opened = performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS)
        if (!opened) {
            resultRef.set(false to "cannot open quick settings")
            latch.countDown()
            return
        }

        waitAndClickTile(targetEnabled, attempt = 0, resultRef, latch)
    }

    /**
     * Polls the active window every 250 ms. Attempts 0 through 12 give 13 looks and about 3000 ms
     * of delay before it gives up.
     */
    private fun waitAndClickTile(
        targetEnabled: Boolean,
        attempt: Int,
        resultRef: AtomicReference<Pair<Boolean, String>>,
        latch: CountDownLatch
    ) {
        // May be null while the panel is still opening. findAirplaneTile then returns null and the
        // retry path runs.
        val root = rootInActiveWindow
        val tile = findAirplaneTile(root)

        if (tile == null) {
            if (attempt >= 12) {
                closeQuickSettings()
                resultRef.set(false to "airplane tile not found in quick settings")
                latch.countDown()
                return
            }

            mainHandler.postDelayed({
                waitAndClickTile(targetEnabled, attempt + 1, resultRef, latch)
            }, 250)
            return
        }

        // The matched node may be a non-clickable label, so the click climbs to the nearest
        // clickable, enabled ancestor.
        val clicked = clickNodeOrParent(tile)
        if (!clicked) {
            closeQuickSettings()
            resultRef.set(false to "unable to click airplane tile")
            latch.countDown()
            return
        }

        // A click only requests the change, so the setting is polled to confirm it.
        waitForTargetState(targetEnabled, 0, resultRef, latch)
    }

    /**
     * Re-reads the setting every 250 ms. Attempts 0 to 20 give 21 reads over about 5000 ms. With
     * the tile search, that is up to about 8 s of delays, under the 10 s default timeout.
     */
    private fun waitForTargetState(
        targetEnabled: Boolean,
        attempt: Int,
        resultRef: AtomicReference<Pair<Boolean, String>>,
        latch: CountDownLatch
    ) {
        val current = currentAirplaneState()
        if (current == targetEnabled) {
            closeQuickSettings()
            resultRef.set(true to "quick settings toggle success")
            latch.countDown()
            return
        }

        if (attempt >= 20) {
            closeQuickSettings()
            resultRef.set(false to "state did not reach ${if (targetEnabled) "ON" else "OFF"}")
            latch.countDown()
            return
        }

        mainHandler.postDelayed({
            waitForTargetState(targetEnabled, attempt + 1, resultRef, latch)
        }, 250)
    }

    /**
     * A missing value reads as 0. Any exception is also treated as OFF.
     */
    private fun currentAirplaneState(): Boolean {
        return try {
            Settings.Global.getInt(contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Sends BACK now and again after 120 ms to back out of the opened Quick Settings.
     */
    private fun closeQuickSettings() {
        performGlobalAction(GLOBAL_ACTION_BACK)
        mainHandler.postDelayed({
            performGlobalAction(GLOBAL_ACTION_BACK)
        }, 120)
    }

    /**
     * Checks the node and up to 7 ancestors, 8 nodes in all, and clicks the first that is both
     * clickable and enabled. It returns that click's own result, or false if no node qualifies or
     * the chain ends.
     */
    private fun clickNodeOrParent(node: AccessibilityNodeInfo?): Boolean {
        var current = node
        var hops = 0
        while (current != null && hops < 8) {
            if (current.isClickable && current.isEnabled) {
                return current.performAction(AccessibilityNodeInfo.ACTION_CLICK)
            }
            current = current.parent
            hops += 1
        }
        return false
    }

    /**
     * Breadth-first search, so the shallowest match wins. Text and description are joined with a
     * space, lower-cased with the root locale, and matched by substring. For example, "Airplane
     * mode, Off" becomes "airplane mode, off", which contains "airplane".
     */
    private fun findAirplaneTile(root: AccessibilityNodeInfo?): AccessibilityNodeInfo? {
        if (root == null) return null

        val queue = ArrayDeque<AccessibilityNodeInfo>()
        queue.add(root)

        while (queue.isNotEmpty()) {
            val node = queue.removeFirst()
            val text = (node.text ?: "").toString()
            val desc = (node.contentDescription ?: "").toString()
            val hay = "$text $desc".lowercase(Locale.ROOT)

            if (TILE_KEYWORDS.any { hay.contains(it) }) {
                return node
            }

            for (index in 0 until node.childCount) {
                node.getChild(index)?.let { queue.add(it) }
            }
        }

        return null
    }

    companion object {
        private const val TAG = "ProxenseA11y"

        @Volatile
        private var instance: AirplaneAccessibilityService? = null

        /**
         * Lower-case substrings matched with contains, so any node mentioning one of them can
         * match, not only the tile. "avion" already covers both entries that contain it.
         */
        private val TILE_KEYWORDS = listOf(
            "airplane",
            "flight mode",
            "mode avion",
            "avion",
            "modo avion",
            "flugmodus",
            "режим полета"
        )

        /**
         * True from onServiceConnected until onDestroy of the same instance.
         */
        fun isConnected(): Boolean = instance != null

        /**
         * Entry point for other components. It returns (success, message) and blocks for up to
         * timeoutMs, so it should be called off the main thread.
         */
        fun toggleAirplaneMode(targetEnabled: Boolean, timeoutMs: Long = 10_000L): Pair<Boolean, String> {
            val service = instance ?: return false to "accessibility service not enabled"
            return service.toggleInternalBlocking(targetEnabled, timeoutMs)
        }
    }
}
