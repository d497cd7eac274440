package com.mitazo.mubr01.demo.rfid

/** Aggregated statistics for one EPC. */
data class TagRow(
    val epc: String,
    val count: Int,
    val lastRssi: Int,
    val firstSeenMs: Long,
    val lastSeenMs: Long,
)
