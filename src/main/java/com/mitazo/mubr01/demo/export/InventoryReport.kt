/*
 * Turns a list of tag rows and export metadata into a one-sheet XLSX writer. Rows are sorted by
 * `ordered` and numbered from 1. `workbook` fills rows top to bottom, so cell order follows call
 * order. All times are formatted in `meta.tz` with a US locale.
 */
package com.mitazo.mubr01.demo.export

import com.mitazo.mubr01.demo.rfid.TagRow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// Builds the inventory workbook: a labelled header block followed by the
// inventory table.
object InventoryReport {

    const val TITLE = "Mitazo MUBR01 — Inventory export"

    /**
     * Creates a new formatter on every call, so no mutable `SimpleDateFormat` is shared between
     * callers.
     */
    private fun pattern(p: String, tz: TimeZone) =
        SimpleDateFormat(p, Locale.US).apply { timeZone = tz }

    /**
     * Sorts by first-seen time, and tags seen at the same millisecond fall back to EPC string
     * order, so the "#" numbering is repeatable.
     */
    fun ordered(tags: List<TagRow>): List<TagRow> =
        tags.sortedWith(compareBy({ it.firstSeenMs }, { it.epc }))

    /**
     * Returns the name without an extension, stamped with export time in the export time zone.
     */
    fun fileStem(meta: ExportMeta): String =
        "MUBR01-inventory-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
            .apply { timeZone = meta.tz }.format(meta.exportedMs)

    fun timestamp(ms: Long, tz: TimeZone): String =
        pattern("yyyy-MM-dd HH:mm:ss", tz).format(ms)

    /** Human time-zone line, e.g. "GMT+02:00 (Eastern European Summer Time)". */
    fun tzLabel(tz: TimeZone, atMs: Long): String {
        // The offset includes daylight saving at `atMs`. For example, -5,400,000 ms gives -90
        // minutes, sign '-', and abs 90, which prints "GMT-01:30".
        val offMin = tz.getOffset(atMs) / 60_000
        val sign = if (offMin < 0) '-' else '+'
        val abs = kotlin.math.abs(offMin)
        // The daylight flag picks the summer or standard long name to match the offset above.
        val name = tz.getDisplayName(tz.inDaylightTime(Date(atMs)), TimeZone.LONG, Locale.US)
        return "GMT%c%02d:%02d (%s)".format(Locale.US, sign, abs / 60, abs % 60, name)
    }

    fun workbook(tags: List<TagRow>, meta: ExportMeta): XlsxWriter {
        val rows = ordered(tags)
        // Six widths, one for each table column declared in the header below.
        val x = XlsxWriter("Inventory").apply { columnWidths(16.0, 34.0, 9.0, 16.0, 21.0, 21.0) }

        x.row(XlsxWriter.Cell.Text(TITLE, XlsxWriter.Style.TITLE))
        x.blankRow()
        // A missing reader name is shown as "-".
        x.row(label("Reader"), XlsxWriter.Cell.Text(meta.reader ?: "-"))
        x.row(label("Mode"), XlsxWriter.Cell.Text(meta.mode))
        x.row(label("Session started"),
            XlsxWriter.Cell.Time(meta.sessionStartMs, XlsxWriter.Style.DATE_LEFT))
        x.row(label("Exported"),
            XlsxWriter.Cell.Time(meta.exportedMs, XlsxWriter.Style.DATE_LEFT))
        // The label uses the offset at export time, which may differ from the offset at session
        // start.
        x.row(label("Time zone"), XlsxWriter.Cell.Text(tzLabel(meta.tz, meta.exportedMs)))
        x.row(label("Unique tags"), XlsxWriter.Cell.Num(rows.size, XlsxWriter.Style.NUM_LEFT))
        // Sums each tag's read count across all rows.
        x.row(label("Total reads"),
            XlsxWriter.Cell.Num(rows.sumOf { it.count }, XlsxWriter.Style.NUM_LEFT))
        x.blankRow()

        x.header("#", "EPC", "Reads", "Last RSSI (dBm)", "First seen", "Last seen")
        // The index is zero-based, so the "#" column starts at 1.
        rows.forEachIndexed { i, t ->
            x.row(
                XlsxWriter.Cell.Num(i + 1, XlsxWriter.Style.NUM_LEFT),
                XlsxWriter.Cell.Text(t.epc),
                XlsxWriter.Cell.Num(t.count),
                XlsxWriter.Cell.Num(t.lastRssi),
                XlsxWriter.Cell.Time(t.firstSeenMs),
                XlsxWriter.Cell.Time(t.lastSeenMs),
            )
        }
        return x
    }

    private fun label(s: String) = XlsxWriter.Cell.Text(s, XlsxWriter.Style.BOLD)
}
