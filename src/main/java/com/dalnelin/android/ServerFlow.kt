/*
 * Maps a preferences flow to a flow of ProxyServer values, building a new ServerFlowCollector each
 * time it is collected.
 */
package com.dalnelin.android

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ServerFlow(
    private val source: Flow<Preferences>,
    private val preference: ServerPreference,
) : Flow<ProxyServer> {
    override suspend fun collect(collector: FlowCollector<ProxyServer>) {
        source.collect(ServerFlowCollector(collector, preference))
    }
}
