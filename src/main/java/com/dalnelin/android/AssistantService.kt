/*
 * Voice interaction service that turns two start actions into assistant sessions asking for
 * airplane mode on or off. onStartCommand packs the target state into a Bundle under
 * EXTRA_AIRPLANE_MODE_ENABLED and passes it to showSession; the session reads the same key. The
 * service stops itself after every command.
 */
package com.dalnelin.android

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.service.voice.VoiceInteractionService
import android.service.voice.VoiceInteractionSession
import android.util.Log

class AssistantService : VoiceInteractionService() {

    override fun onReady() {
        super.onReady()
        Log.i(TAG, "VoiceInteractionService ready")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        Log.i(TAG, "onStartCommand action=$action")

        // A null or unknown action does nothing. In every case stopSelf runs in finally, and an
        // IllegalStateException from showSession is logged, not rethrown.
        try {
            when (action) {
                ACTION_START_AIRPLANE_ON -> {
                    val args = Bundle().apply {
                        putBoolean(EXTRA_AIRPLANE_MODE_ENABLED, true)
                    }
                    showSession(args, VoiceInteractionSession.SHOW_WITH_SCREENSHOT)
                    Log.i(TAG, "showSession requested: airplane ON")
                }

                ACTION_START_AIRPLANE_OFF -> {
                    val args = Bundle().apply {
                        putBoolean(EXTRA_AIRPLANE_MODE_ENABLED, false)
                    }
                    showSession(args, VoiceInteractionSession.SHOW_WITH_SCREENSHOT)
                    Log.i(TAG, "showSession requested: airplane OFF")
                }
            }
        } catch (error: IllegalStateException) {
            Log.e(TAG, "Unable to show assistant session: ${error.message}")
        } finally {
            stopSelf()
        }

        // Each command is a one-off request, and the system is not asked to restart the service
        // after it is killed.
        return Service.START_NOT_STICKY
    }

    override fun onShutdown() {
        Log.i(TAG, "VoiceInteractionService shutdown")
        super.onShutdown()
    }

    companion object {
        private const val TAG = "DalnelinAssistantSvc"
        const val ACTION_START_AIRPLANE_ON = "start"
        const val ACTION_START_AIRPLANE_OFF = "stop"
        /**
         * Must equal the key AssistantSession reads, which keeps its own private copy of this
         * string.
         */
        const val EXTRA_AIRPLANE_MODE_ENABLED = "airplane_mode_enabled"
    }
}
