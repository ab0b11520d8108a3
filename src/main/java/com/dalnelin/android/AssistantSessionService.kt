/*
 * Session factory for the voice interaction service: each request gets a fresh AssistantSession,
 * and only whether args were passed is logged.
 */
package com.dalnelin.android

import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService
import android.util.Log

class AssistantSessionService : VoiceInteractionSessionService() {

    override fun onNewSession(args: Bundle?): VoiceInteractionSession {
        Log.i(TAG, "onNewSession args=${args != null}")
        return AssistantSession(this)
    }

    companion object {
        private const val TAG = "DalnelinAssistantSessSvc"
    }
}
