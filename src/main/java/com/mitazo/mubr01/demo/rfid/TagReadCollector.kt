package com.mitazo.mubr01.demo.rfid

import kotlinx.coroutines.flow.FlowCollector

/** Forwards UHF tag reads into [RfidViewModel.onTag]. */
private class TagReadCollector(private val model: RfidViewModel) : FlowCollector<TagRead> {
    override suspend fun emit(value: TagRead) {
        // Each read is passed on as is; no filtering happens here.
        model.onTag(value)
    }
}
