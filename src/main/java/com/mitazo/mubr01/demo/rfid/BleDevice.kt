package com.mitazo.mubr01.demo.rfid

/** A BLE device found by scanning. */
data class BleDevice(
    val name: String,
    val address: String,
    val rssi: Int,
)
