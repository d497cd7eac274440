package com.mitazo.mubr01.demo.export

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.core.content.FileProvider
import com.mitazo.mubr01.demo.R
import com.mitazo.mubr01.demo.rfid.TagRow
import java.io.File
import java.io.FileOutputStream

/**
 * Client-side export engine. Generates **Excel** and **PDF** entirely on the device from the current session's
 * unique (deduped) tags — no cloud, no server round-trip. Excel is built by [InventoryReport]; PDF is rendered with the
 * platform [PdfDocument]/[Canvas] (vector text, selectable, A4 portrait, paginated). Files are cached for sharing
 * via a FileProvider and the retained set is auto-trimmed so storage stays bounded.
 */
object InventoryExporter {

    enum class Kind(val ext: String, val mime: String, val label: String) {
        EXCEL("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "Excel"),
        PDF("pdf", "application/pdf", "PDF"),
    }

    private const val MAX_KEPT = 20 // retention: keep only the most recent exports

    /** Generate the export file in the app cache. The slow part — run this off the main thread. */
    fun export(ctx: Context, kind: Kind, tags: List<TagRow>, meta: ExportMeta): File {
        val dir = File(ctx.cacheDir, "exports").apply { mkdirs() }
        // Pruning runs before the new file is written, so up to MAX_KEPT + 1 files can exist
        // afterwards.
        prune(dir)
        // A file with the same stem and extension is overwritten.
        val file = File(dir, "${InventoryReport.fileStem(meta)}.${kind.ext}")
        when (kind) {
            Kind.EXCEL -> FileOutputStream(file).use { out -> InventoryReport.workbook(tags, meta).write(out, meta.tz) }
            Kind.PDF -> writePdf(ctx, file, InventoryReport.ordered(tags), meta)
        }
        return file
    }

    fun uriFor(ctx: Context, file: File): Uri =
        FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", file)

    /** Share sheet for the export. Caller must start it. */
    fun shareIntent(ctx: Context, file: File, kind: Kind): Intent {
        val uri = uriFor(ctx, file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = kind.mime
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, file.name)
            // The read grant covers the intent's data and clipData, not its extras, so the URI is
            // also set as clipData to reach the app picked in the chooser.
            clipData = ClipData.newRawUri(file.name, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return Intent.createChooser(send, "Share ${kind.label} export")
    }

    /** Intent to open the file in an installed viewer. */
    fun viewIntent(ctx: Context, file: File, kind: Kind): Intent =
        Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uriFor(ctx, file), kind.mime)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

    /** Save the generated file to a location the user picked via the SAF create-document dialog (Save-As). */
    fun copyTo(ctx: Context, file: File, dest: Uri) {
        // openOutputStream can return null; that case throws IllegalStateException instead of
        // failing without notice.
        ctx.contentResolver.openOutputStream(dest)?.use { out ->
            file.inputStream().use { it.copyTo(out) }
        } ?: error("Cannot write to the chosen location")
    }

    /** Keep the retention bounded: delete-old — drop everything beyond the newest [MAX_KEPT] files. */
    private fun prune(dir: File) {
        // listFiles() returns null if the directory can't be listed, and then nothing is deleted.
        dir.listFiles()?.sortedByDescending { it.lastModified() }?.drop(MAX_KEPT)?.forEach { it.delete() }
    }

    // ——— PDF (Android PdfDocument) ———

    // Brand + Excel-matching neutrals.
    private const val DARK = 0xFF2C2C2C.toInt()
    private const val BLUE = 0xFF1A3FAB.toInt()
    private const val RED = 0xFFC8102E.toInt()
    private const val GRAY = 0xFF666666.toInt()
    private const val ZEBRA = 0xFFF4F4F4.toInt()

    private const val PW = 595f          // A4 portrait, points
    private const val PH = 842f
    private const val LEFT = 36f
    private const val RIGHT = PW - 36f
    /**
     * Rows stop at 790, above the footer rule drawn at 802.
     */
    private const val BOTTOM = PH - 52f // leave room for the footer

    // Column layout (column widths; the EPC column wraps to multiple lines instead of truncating).
    private const val X_NUM_R = LEFT + 20f           // '#' right edge
    private const val X_EPC = LEFT + 28f             // EPC left x (monospace)
    private const val EPC_W = 196f                   // EPC column width — wraps to multiple lines
    private const val X_READS_R = LEFT + 266f        // Reads right edge
    private const val X_RSSI_R = LEFT + 314f         // RSSI right edge
    private const val X_FIRST = LEFT + 326f          // First seen left
    private const val X_LAST = LEFT + 428f           // Last seen left

    private fun paint(size: Float, color: Int, bold: Boolean = false): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size; this.color = color
        if (bold) typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    /** Draw text whose right edge sits at [rightX] (numbers/dates stay column-aligned). */
    private fun rightText(c: Canvas, s: String, rightX: Float, y: Float, p: Paint) {
        c.drawText(s, rightX - p.measureText(s), y, p)
    }

    private fun writePdf(ctx: Context, file: File, rows: List<TagRow>, meta: ExportMeta) {
        val tTitle = paint(15f, DARK, bold = true)
        val tSub = paint(8.5f, GRAY)
        val tLabel = paint(8.5f, GRAY, bold = true)
        val tMeta = paint(8.5f, DARK)
        val tHead = paint(8.5f, Color.WHITE, bold = true)
        val tCell = paint(8.5f, DARK)
        val tMono = paint(8f, BLUE).apply { typeface = Typeface.MONOSPACE }
        val tFoot = paint(7.5f, GRAY)
        val fill = Paint().apply { style = Paint.Style.FILL }
        val redStroke = Paint().apply { color = RED; strokeWidth = 2f }

        // Wrap EPC onto multiple lines (never truncate); rows grow to fit the longest EPC.
        val charsPerLine = maxOf((EPC_W / tMono.measureText("0")).toInt(), 8)
        // An empty EPC still counts as one blank line, so its row height stays above zero.
        val epcLines = rows.map { it.epc.chunked(charsPerLine).ifEmpty { listOf("") } }
        // Row height is 6 plus 10.5 per EPC line, e.g. 1 line gives 16.5 and 2 lines give 27.
        val rowH = epcLines.map { 6f + it.size * 10.5f }

        // Plan pagination so the footer can show "Page N of M". The header block only appears on page 1.
        val startTop1 = 196f
        val startTopN = 92f + 20f
        val pages = ArrayList<IntRange>()
        run {
            var s = 0; var y = startTop1
            for (i in rows.indices) {
                // A row goes to a new page only if it overflows and the page already has a row, so
                // a row taller than a page still gets one page and the loop always moves on.
                if (y + rowH[i] > BOTTOM && i > s) { pages.add(s until i); s = i; y = startTopN }
                y += rowH[i]
            }
            // With no rows this adds the empty range 0 until 0, so one page is still rendered and
            // carries the "No tags" message.
            pages.add(s until rows.size)
        }
        val total = pages.size
        // decodeResource may return null; the header is then drawn without a logo. The one bitmap
        // is reused on every page.
        val logo = BitmapFactory.decodeResource(ctx.resources, R.drawable.mitazo_logo)

        val pdf = PdfDocument()
        // The finally block closes the document and recycles the logo even when a page or the
        // write throws.
        try {
            pages.forEachIndexed { pi, range ->
                val pageInfo = PdfDocument.PageInfo.Builder(PW.toInt(), PH.toInt(), pi + 1).create()
                val page = pdf.startPage(pageInfo)
                val c = page.canvas

                // Header banner
                if (logo != null) {
                    val logoH = 30f
                    // Keeps the logo's aspect ratio, e.g. a 300x100 bitmap gives a 90pt-wide logo
                    // at 30pt high.
                    val logoW = logoH * logo.width / logo.height
                    c.drawBitmap(logo, null, RectF(LEFT, 30f, LEFT + logoW, 30f + logoH), Paint(Paint.FILTER_BITMAP_FLAG))
                }
                rightText(c, "Inventory report", RIGHT, 46f, tTitle)
                rightText(c, "MUBR01 UHF RFID Reader", RIGHT, 60f, tSub)
                c.drawLine(LEFT, 72f, RIGHT, 72f, redStroke)

                // Metadata block (first page only)
                var y: Float
                if (pi == 0) {
                    y = 92f
                    val tz = InventoryReport.tzLabel(meta.tz, meta.exportedMs)
                    val left = listOf("Reader" to (meta.reader ?: "-"), "Mode" to meta.mode, "Time zone" to tz)
                    val readsTotal = rows.sumOf { it.count }
                    val right = listOf(
                        "Session started" to InventoryReport.timestamp(meta.sessionStartMs, meta.tz),
                        "Exported" to InventoryReport.timestamp(meta.exportedMs, meta.tz),
                        "Tags / reads" to "${rows.size} unique  ·  $readsTotal reads",
                    )
                    // right is indexed with left's indices, so both lists must keep the same
                    // length.
                    for (i in left.indices) {
                        c.drawText(left[i].first, LEFT, y, tLabel); c.drawText(left[i].second, LEFT + 62f, y, tMeta)
                        c.drawText(right[i].first, LEFT + 282f, y, tLabel); c.drawText(right[i].second, LEFT + 364f, y, tMeta)
                        y += 15f
                    }
                    y += 18f
                } else y = 88f

                // Table header
                fill.color = BLUE; c.drawRect(LEFT, y - 13f, RIGHT, y + 6f, fill)
                rightText(c, "#", X_NUM_R, y, tHead)
                c.drawText("EPC", X_EPC, y, tHead)
                rightText(c, "Reads", X_READS_R, y, tHead)
                rightText(c, "RSSI", X_RSSI_R, y, tHead)
                c.drawText("First seen", X_FIRST, y, tHead)
                c.drawText("Last seen", X_LAST, y, tHead)
                y += 18f

                // Rows (zebra-striped); the EPC wraps to multiple mono lines, no truncation
                for (i in range) {
                    val r = rows[i]
                    // Stripes and the '#' column use the index across all rows, so both carry on
                    // across page breaks. The band starts 12pt above the baseline to cover the
                    // text.
                    if (i % 2 == 1) { fill.color = ZEBRA; c.drawRect(LEFT, y - 12f, RIGHT, y - 12f + rowH[i], fill) }
                    rightText(c, "${i + 1}", X_NUM_R, y, tCell)
                    epcLines[i].forEachIndexed { li, part -> c.drawText(part, X_EPC, y + li * 10.5f, tMono) }
                    rightText(c, "${r.count}", X_READS_R, y, tCell)
                    rightText(c, "${r.lastRssi}", X_RSSI_R, y, tCell)
                    c.drawText(InventoryReport.timestamp(r.firstSeenMs, meta.tz), X_FIRST, y, tCell)
                    c.drawText(InventoryReport.timestamp(r.lastSeenMs, meta.tz), X_LAST, y, tCell)
                    y += rowH[i]
                }
                if (rows.isEmpty()) c.drawText("No tags were read in this session.", LEFT, y, tMeta)

                // Footer
                c.drawLine(LEFT, PH - 40f, RIGHT, PH - 40f, Paint().apply { color = Color.LTGRAY; strokeWidth = 0.5f })
                c.drawText("Acme Devices Ltd.  ·  www.acme-devices.example", LEFT, PH - 28f, tFoot)
                rightText(c, "Page ${pi + 1} of $total", RIGHT, PH - 28f, tFoot)

                pdf.finishPage(page)
            }
            file.outputStream().use { pdf.writeTo(it) }
        } finally {
            pdf.close()
            logo?.recycle()
        }
    }
}
