package com.mitazo.mubr01.demo.rfid

/** One tag read event from inventory. */
data class TagRead(
    val epc: String,
    val rssi: Int,
    val readCount: Int,
    val antenna: Int,
    val frequency: Int,
)
