/*
 * Checks the assistant path for toggling airplane mode in three steps. The first step is which
 * secure settings make AssistantSetup ready. The second is that AssistantService turns a start
 * intent into a voice session carrying the wanted airplane state. The third is that the session
 * turns that state into the system's voice airplane-mode intent. The first assertions show the
 * application starting with neither setting written, so the putString calls inside a test build
 * each case in turn.
 */
package com.dalnelin.android

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AssistantTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun setupTellsConfiguredVoiceServiceOnlyAndNotConfiguredApart() {
        val resolver = app.contentResolver
        // With nothing written, the phone is not ready and the summary names the missing assistant
        // role.
        assertFalse(AssistantSetup.isReadyForAirplaneToggle(app))
        assertEquals("assistant role not configured on this app", AssistantSetup.setupSummary(app))

        // The assistant setting alone, in short component form, is enough for
        // isReadyForAirplaneToggle. The summary still reports the voice interaction service as
        // unset, so readiness and the summary do not read the same settings.
        Settings.Secure.putString(resolver, "assistant", "com.dalnelin.android/.AssistantService")
        assertTrue(AssistantSetup.isReadyForAirplaneToggle(app))
        assertEquals(
            "voice interaction service is not set to com.dalnelin.android.AssistantService",
            AssistantSetup.setupSummary(app)
        )

        Settings.Secure.putString(resolver, "assistant", null)
        // The package is written in upper case and still counts as configured, so the package part
        // is compared without case. The summary turns to the configured text while the assistant
        // setting is null.
        Settings.Secure.putString(resolver, "voice_interaction_service", "COM.DALNELIN.ANDROID/com.dalnelin.android.AssistantService")
        assertTrue(AssistantSetup.isVoiceInteractionServiceConfigured(app))
        assertEquals("assistant + voice interaction configured", AssistantSetup.setupSummary(app))

        // Another package with the same class name makes the phone not ready again.
        Settings.Secure.putString(resolver, "voice_interaction_service", "com.other/.AssistantService")
        assertFalse(AssistantSetup.isReadyForAirplaneToggle(app))
    }

    @Test
    fun startAsksForASessionWithAirplaneModeOn() {
        val controller = Robolectric.buildService(AssistantService::class.java, Intent(AssistantService.ACTION_START_AIRPLANE_ON))
        // The system calls onReady once it has bound the active voice interaction service.
        controller.create().get().onReady()
        // onReady has already run, so this start shows a session whose bundle carries the
        // requested state, and the service then stops itself.
        val service = controller.startCommand(0, 1).get()

        assertTrue(shadowOf(service).lastSessionBundle!!.getBoolean("airplane_mode_enabled"))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun sessionSendsTheVoiceAirplaneModeIntent() {
        // The session comes from onNewSession with no arguments bundle, and its create() brings it
        // to the created state before onShow.
        val session = Robolectric.buildService(AssistantSessionService::class.java).create().get().onNewSession(null)
        shadowOf(session).create()

        // A false request must come out as the voice airplane-mode action with a false extra. The
        // true default in getBooleanExtra makes a missing extra fail the check.
        session.onShow(Bundle().apply { putBoolean("airplane_mode_enabled", false) }, 0)

        val intent = shadowOf(session).lastVoiceActivityIntent!!
        assertEquals(Settings.ACTION_VOICE_CONTROL_AIRPLANE_MODE, intent.action)
        assertFalse(intent.getBooleanExtra("airplane_mode_enabled", true))
    }
}
