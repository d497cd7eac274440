/*
 * Checks the spreadsheet and PDF exports built from a finished passive inventory, their ready
 * dialogs and the save path. The default zone is pinned to Asia/Kolkata for each test and restored
 * after, so the +05:30 label and the written wall-clock times are predictable. export finds the
 * file by the dialog's first message line under the cache's exports folder. sheet unpacks the xlsx
 * and pulls each row's cell texts with regular expressions, and day and wall turn serials and
 * instants into comparable local times.
 */
package com.mitazo.mubr01.demo

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.mitazo.mubr01.demo.export.InventoryExporter
import com.mitazo.mubr01.demo.export.InventoryReport
import com.mitazo.mubr01.demo.rfid.RfidViewModel
import com.mitazo.mubr01.demo.ui.MainActivity
import com.mitazo.mubr01.stub.Mubr01
import com.mitazo.mubr01.stub.Mubr01Tag
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.TimeZone
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportTest {
    /**
     * Read when the test object is built, before start overrides it, so stop can restore the
     * process-wide default.
     */
    private val zone = TimeZone.getDefault()
    private lateinit var activity: MainActivity
    /**
     * ViewModelProvider hands back the activity's existing RfidViewModel on each access.
     */
    private val vm get() = ViewModelProvider(activity)[RfidViewModel::class.java]

    @Before
    fun start() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        activity = startWithReaderInRange()
    }

    @After
    fun stop() {
        closeApp()
        TimeZone.setDefault(zone)
    }

    /** A passive inventory until the table lists the stand-in's tags. */
    private fun inventory() {
        activity.connectReader()
        activity.startInventory()
        activity.awaitTags(Mubr01.get().module.tags.size)
        activity.stopInventory()
    }

    /** Taps an export button; returns the dialog offering the file, and the file. */
    private fun export(button: Int): Pair<AlertDialog, File> {
        activity.findViewById<View>(button).performClick()
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The file name is the message's first line; the next lines hold the counts and the zone.
        val name = dialog.findViewById<TextView>(android.R.id.message)!!.text.lines()[0]
        return dialog to File(vm.getApplication<Application>().cacheDir, "exports/$name")
    }

    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /** Save, then the picker answers with [dest]. */
    private fun save(dialog: AlertDialog, dest: Uri) {
        // The negative button starts an ACTION_CREATE_DOCUMENT picker; receiveResult answers it
        // with dest as a user's choice would.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        mainLooper.idle()
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.action)
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(dest))
    }

    /** The sheet's rows by number, each as its cells' texts or values. */
    private fun sheet(file: File): Map<Int, List<String>> {
        val xml = ZipFile(file).use { z -> z.getInputStream(z.getEntry("xl/worksheets/sheet1.xml")).reader().readText() }
        // Only rows written exactly as <row r="n"> match. Each cell yields its <t> or <v> text, so
        // numbers stay raw serial strings and cells without either give nothing.
        return Regex("<row r=\"(\\d+)\">(.*?)</row>").findAll(xml).associate { row ->
            row.groupValues[1].toInt() to Regex("<[tv][^>]*>([^<]*)<").findAll(row.groupValues[2]).map { it.groupValues[1] }.toList()
        }
    }

    /** A date-time cell as a spreadsheet reads it, and a moment as the wall clock in the export's zone shows it. */
    private fun day(serial: String) = LocalDateTime.of(1899, 12, 30, 0, 0).plus(Math.round(serial.toDouble() * 86_400_000), ChronoUnit.MILLIS)

    private fun wall(ms: Long) = LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.of("Asia/Kolkata"))

    @Test
    fun excelHoldsTheHeaderBlockAndTheInventoryTable() {
        inventory()
        // Sorted by first sighting, then EPC, the order the table rows below are expected in.
        val tags = activity.tagRows().sortedWith(compareBy({ it.firstSeenMs }, { it.epc }))
        val reads = tags.sumOf { it.count }
        // Taken before the export, so the export-time cell in row 6 cannot be earlier.
        val before = System.currentTimeMillis()
        val (dialog, file) = export(R.id.btnExportExcel)
        val tz = "GMT+05:30 (India Standard Time)"
        assertEquals("Excel export ready", dialog.text(androidx.appcompat.R.id.alertTitle))
        assertEquals("${file.name}\n5 unique tags · $reads reads\nTimes in $tz", dialog.text(android.R.id.message))

        val rows = sheet(file)
        assertEquals(listOf(InventoryReport.TITLE), rows[1])
        assertEquals(listOf("Reader", Mubr01.FACTORY_NAME), rows[3])
        assertEquals(listOf("Mode", "Passive (command)"), rows[4])
        // day counts whole days from the spreadsheet epoch and the fraction as time of day, so a
        // serial ending in .5 lands at noon. Here it must equal the first tag's first sighting in
        // the pinned zone.
        assertEquals(wall(tags[0].firstSeenMs), day(rows[5]!![1]))
        assertFalse(day(rows[6]!![1]).isBefore(wall(before)))
        assertEquals(listOf(listOf("Time zone", tz), listOf("Unique tags", "5"), listOf("Total reads", "$reads")), (7..9).map { rows[it] })
        assertEquals(listOf("#", "EPC", "Reads", "Last RSSI (dBm)", "First seen", "Last seen"), rows[11])
        tags.forEachIndexed { i, t ->
            val r = rows[12 + i]!!
            assertEquals(listOf("${i + 1}", t.epc, "${t.count}", "${t.lastRssi}"), r.take(4))
            assertEquals(listOf(wall(t.firstSeenMs), wall(t.lastSeenMs)), r.drop(4).map(::day))
        }
        // Header row 11 plus one row for each of the five tags makes 16 the last row.
        assertEquals(16, rows.keys.max())
    }

    @Test
    fun pdfHasAsManyPagesAsItsRowsNeed() {
        // 36 rows fit under the first page's header block.
        repeat(40) { Mubr01.get().module.tags.add(Mubr01Tag("3001%020d".format(it), "E2801105200060%010d".format(it), -70)) }
        inventory()
        val (dialog, file) = export(R.id.btnExportPdf)
        assertEquals("PDF export ready", dialog.text(androidx.appcompat.R.id.alertTitle))
        // ISO_8859_1 maps each byte to one char, so binary streams cannot break the text search.
        val pdf = file.readText(Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF-"))
        // The word boundary keeps /Type /Pages from matching, so only page objects are counted.
        assertEquals(2, Regex("/Type /Page\\b").findAll(pdf).count())
    }

    @Test
    fun saveCopiesTheExportToTheChosenLocation() {
        inventory()
        val (dialog, file) = export(R.id.btnExportPdf)
        val dest = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A${file.name}")
        val saved = ByteArrayOutputStream()
        // Registering dest on the shadow resolver captures what the app writes there, to compare
        // with the cached file.
        shadowOf(activity.contentResolver).registerOutputStream(dest, saved)
        save(dialog, dest)
        idleUntil { "Saved ${file.name}" in activity.snackbars() }
        assertArrayEquals(file.readBytes(), saved.toByteArray())
    }

    @Test
    fun aLocationThatCannotBeWrittenGivesTheExportFailedMessage() {
        inventory()
        // No output stream is registered for this URI, so the resolver's failure message follows
        // the Export failed prefix.
        save(export(R.id.btnExportExcel).first, Uri.parse("content://nowhere/inventory.xlsx"))
        idleUntil { "Export failed: No content provider: content://nowhere/inventory.xlsx" in activity.snackbars() }
    }

    @Test
    fun anEmptyTableHasNoTagsToExport() {
        assertFalse(activity.findViewById<View>(R.id.btnExportExcel).isEnabled)
        // export is called inside runBlocking and returns a Result; with an empty table it carries
        // this failure.
        assertEquals("No tags to export yet", runBlocking { vm.export(InventoryExporter.Kind.PDF) }.exceptionOrNull()!!.message)
    }
}
