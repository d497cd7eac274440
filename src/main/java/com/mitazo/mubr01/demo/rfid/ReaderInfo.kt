package com.mitazo.mubr01.demo.rfid

/**
 * Reader identity and version details.
 */
data class ReaderInfo(
    val software: String,
    val hardware: String,
    val model: String,
    val board: String,
    val temperatureC: Int?,               // Celsius, null if not reported
    val protocols: String,
)
