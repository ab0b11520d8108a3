/*
 * Emits one ProxyServer per preferences snapshot, built by ServerPreference.retrieveServer from
 * that snapshot alone.
 */
package com.dalnelin.android

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class ServerFlowCollector(
    private val collector: FlowCollector<ProxyServer>,
    private val preference: ServerPreference,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(preference.retrieveServer(value))
    }
}
