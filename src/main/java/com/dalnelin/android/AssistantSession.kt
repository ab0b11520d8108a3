/*
 * Assistant session that, when shown, passes the requested airplane state to the platform's voice
 * airplane-mode settings action through startVoiceActivity. It hides itself when that task
 * finishes or the launch fails.
 */
package com.dalnelin.android

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.service.voice.VoiceInteractionSession
import android.util.Log
import android.view.View

class AssistantSession(context: Context) : VoiceInteractionSession(context) {

    override fun onCreateContentView(): View {
        return layoutInflater.inflate(R.layout.activity_start_service, null)
    }

    override fun onShow(args: Bundle?, showFlags: Int) {
        super.onShow(args, showFlags)

        // Null when no args are given. If args exist but lack the key, getBoolean yields false, so
        // a missing flag requests OFF.
        val enableAirplane = args?.getBoolean(EXTRA_AIRPLANE_MODE_ENABLED)
        Log.i(TAG, "onShow called enabled=$enableAirplane flags=$showFlags")

        // Any launch failure is logged and hides the session, so it does not stay shown with
        // nothing running.
        try {
            val intent = Intent(Settings.ACTION_VOICE_CONTROL_AIRPLANE_MODE).apply {
                putExtra(EXTRA_AIRPLANE_MODE_ENABLED, enableAirplane)
            }
            startVoiceActivity(intent)
            Log.i(TAG, "Voice airplane intent sent with airplane_mode_enabled=$enableAirplane")
        } catch (error: Exception) {
            Log.e(TAG, "Voice airplane intent failed: ${error.message}")
            hide()
        }
    }

    override fun onHide() {
        Log.d(TAG, "Assistant session hidden")
        super.onHide()
    }

    /**
     * Hides the session once the launched voice task ends.
     */
    override fun onTaskFinished(intent: Intent, taskId: Int) {
        super.onTaskFinished(intent, taskId)
        hide()
    }

    companion object {
        private const val TAG = "DalnelinAssistantSession"
        /**
         * Duplicates AssistantService.EXTRA_AIRPLANE_MODE_ENABLED; the two values must stay equal.
         */
        private const val EXTRA_AIRPLANE_MODE_ENABLED = "airplane_mode_enabled"
    }
}
