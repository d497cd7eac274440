package com.mitazo.mubr01.demo.rfid

/** Gen2 / air-protocol parameters. */
data class Gen2Settings(
    val session: String,
    val target: String,
    val qMode: String,
    val staticQ: Int,
)
