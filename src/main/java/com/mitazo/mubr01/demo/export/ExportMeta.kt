/*
 * Holds export metadata; the time zone defaults to the device's current one.
 */
package com.mitazo.mubr01.demo.export

import java.util.TimeZone

data class ExportMeta(
    val reader: String?,
    val mode: String,
    val sessionStartMs: Long,
    val exportedMs: Long,
    val tz: TimeZone = TimeZone.getDefault()
)
