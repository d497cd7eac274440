package com.mitazo.mubr01.demo.rfid

import kotlinx.coroutines.flow.update

/** Updates [RfidViewModel.devicesByAddr] and [RfidViewModel.UiState.devices] on a newly scanned device. */
internal class DeviceAddedUpdate(private val model: RfidViewModel, private val dev: BleDevice) {
    @Suppress("RedundantSuspendModifier")
    suspend fun run() {
        // Keyed by address, so rediscovering a device replaces its entry instead of duplicating
        // it.
        model.devicesByAddr[dev.address] = dev
        model._state.update { it.copy(devices = model.devicesByAddr.values.toList()) }
    }
}
