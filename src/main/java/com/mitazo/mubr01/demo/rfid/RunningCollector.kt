package com.mitazo.mubr01.demo.rfid

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Keeps UI state and the tag publisher in sync with the running flag. */
internal class RunningCollector(private val model: RfidViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        model._state.update { it.copy(inventoryRunning = value) }
        if (value) model.startPublisher() else {
            // On stop, tags are published once more, with the run's final rate, before the
            // publisher is stopped.
            model.publishTags()
            model.stopPublisher()
        }
    }
}
