package com.mitazo.mubr01.demo.rfid

/**
 * All four fields are in dBm; minDbm and maxDbm are the bounds.
 */
data class PowerInfo(
    val readDbm: Int,   // dBm — read power
    val writeDbm: Int,  // dBm — write power
    val minDbm: Int,    // dBm — lower bound
    val maxDbm: Int,    // dBm — upper bound
)
