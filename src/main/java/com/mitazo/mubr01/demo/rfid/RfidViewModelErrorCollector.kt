/*
 * Acts as a flow collector for nullable error messages, dropping nulls so the view model only
 * receives actual strings.
 */
package com.mitazo.mubr01.demo.rfid

import kotlinx.coroutines.flow.FlowCollector

/** Forwards non-null error strings to [RfidViewModel.emit]. */
private class RfidViewModelErrorCollector(private val model: RfidViewModel) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) model.emit(value)
    }
}
