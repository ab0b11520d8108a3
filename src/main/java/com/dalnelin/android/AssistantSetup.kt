/*
 * Reads secure system settings to tell whether this app is set as the device assistant and as the
 * voice interaction service. isConfigured checks the assistant entry by package, then falls back
 * to the voice interaction entry. That entry matches either the exact AssistantService component
 * or, loosely, any value containing both the package name and "AssistantService". setupSummary
 * turns these checks into a short status line.
 */
package com.dalnelin.android

import android.content.ComponentName
import android.content.Context
import android.provider.Settings

object AssistantSetup {
    private const val ASSISTANT_SETTING_KEY = "assistant"
    private const val VOICE_INTERACTION_SERVICE_KEY = "voice_interaction_service"

    fun isConfigured(context: Context): Boolean {
        val rawComponent = Settings.Secure.getString(context.contentResolver, ASSISTANT_SETTING_KEY)
        if (matchesAppPackage(rawComponent, context)) {
            return true
        }

        return isVoiceInteractionServiceConfigured(context)
    }

    fun isVoiceInteractionServiceConfigured(context: Context): Boolean {
        val rawComponent = Settings.Secure.getString(context.contentResolver, VOICE_INTERACTION_SERVICE_KEY)
        if (matchesExactService(rawComponent, context)) {
            return true
        }

        // Loose fallback for values that unflatten to null (no "/") or name another class
        // containing "AssistantService", as long as the package name appears in them.
        if (rawComponent != null &&
            rawComponent.contains(context.packageName, ignoreCase = true) &&
            rawComponent.contains("AssistantService", ignoreCase = true)
        ) {
            return true
        }

        return false
    }

    /**
     * isConfigured already falls back to isVoiceInteractionServiceConfigured, so this returns the
     * same as isConfigured.
     */
    fun isReadyForAirplaneToggle(context: Context): Boolean {
        return isConfigured(context) || isVoiceInteractionServiceConfigured(context)
    }

    /**
     * isConfigured is true whenever the voice check passes. The second branch is reached only when
     * the assistant entry matches but the voice entry does not.
     */
    fun setupSummary(context: Context): String {
        return when {
            !isConfigured(context) -> "assistant role not configured on this app"
            !isVoiceInteractionServiceConfigured(context) -> {
                "voice interaction service is not set to ${context.packageName}.AssistantService"
            }

            else -> "assistant + voice interaction configured"
        }
    }

    /**
     * A parseable value compares only the package. For example, "pkg/.X" parses to package "pkg"
     * and matches when the app's package is "pkg".
     */
    private fun matchesAppPackage(rawComponent: String?, context: Context): Boolean {
        if (rawComponent.isNullOrBlank()) {
            return false
        }

        // Fall back to a substring match when the value is not a flattened component name.
        val parsed = ComponentName.unflattenFromString(rawComponent)
        if (parsed != null) {
            return parsed.packageName.equals(context.packageName, ignoreCase = true)
        }

        return rawComponent.contains(context.packageName, ignoreCase = true)
    }

    /**
     * Compares package and class, ignoring case, against this app's AssistantService. A value that
     * cannot be parsed fails here and is left to the loose check.
     */
    private fun matchesExactService(rawComponent: String?, context: Context): Boolean {
        if (rawComponent.isNullOrBlank()) {
            return false
        }

        val expected = ComponentName(context, AssistantService::class.java)
        val parsed = ComponentName.unflattenFromString(rawComponent) ?: return false
        return parsed.packageName.equals(expected.packageName, ignoreCase = true) &&
            parsed.className.equals(expected.className, ignoreCase = true)
    }
}
