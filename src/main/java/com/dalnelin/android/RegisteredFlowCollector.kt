/*
 * Emits the stored registered flag once for each preferences snapshot.
 */
package com.dalnelin.android

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class RegisteredFlowCollector(
    private val collector: FlowCollector<Boolean>,
    private val preference: ServerPreference,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key reads as false, so a store with no flag reports not registered.
        collector.emit(value[preference.isRegisteredKey] ?: false)
    }
}
