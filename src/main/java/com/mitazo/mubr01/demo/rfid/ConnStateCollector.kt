package com.mitazo.mubr01.demo.rfid

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Mirrors connection state into the UI and refreshes reader data when a link comes up. */
private class ConnStateCollector(private val model: RfidViewModel) : FlowCollector<Pair<ConnState, String?>> {
    override suspend fun emit(value: Pair<ConnState, String?>) {
        val (c, n) = value
        // Captured before the update so the checks below see the previous connection state.
        val wasConnected = model._state.value.conn == ConnState.CONNECTED
        model._state.update { it.copy(conn = c, connectedName = if (c == ConnState.CONNECTED) n else null) }
        // Refresh only on the transition into CONNECTED, not on repeated emissions.
        if (c == ConnState.CONNECTED && !wasConnected) {
            model.refreshAll()
        }
        if (c == ConnState.DISCONNECTED && wasConnected) {
            // Only the reader-specific details are cleared; the rest of the state is kept.
            model._state.update { it.copy(info = null, power = null, region = null) }
        }
    }
}
