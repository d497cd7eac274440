package com.mitazo.mubr01.demo.rfid

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Scan callback that records each found device on the view model scope. */
private class DeviceFoundHandler(private val model: RfidViewModel) : (BleDevice) -> Unit {
    override fun invoke(dev: BleDevice) {
        // Work runs on viewModelScope, so pending updates are cancelled when it clears.
        model.viewModelScope.launch { DeviceAddedUpdate(model, dev).run() }
    }
}
