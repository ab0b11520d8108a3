/*
 * Turns each preferences snapshot into one phone-token value for the downstream collector.
 */
package com.dalnelin.android

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class PhoneTokenFlowCollector(
    private val collector: FlowCollector<String?>,
    private val preference: ServerPreference,
) : FlowCollector<Preferences> {
    /**
     * The value comes from ServerPreference.readProtectedString, given the encrypted key, the
     * legacy key and a label; the result may be null.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(
            preference.readProtectedString(
                pref = value,
                encryptedKey = preference.phoneTokenEncryptedKey,
                legacyKey = preference.phoneTokenKey,
                label = "phone_token",
            )
        )
    }
}
