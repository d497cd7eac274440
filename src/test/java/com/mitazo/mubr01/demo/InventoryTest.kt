/*
 * Runs inventories on MainActivity against the Mubr01 reader's module, connected before each test.
 * It checks the tag table, the summary line, and how stopping, clearing and failed rounds behave.
 * epcs lists the module's tags as hex strings in module order, the form the table shows, so
 * expected rows come from the module itself rather than fixed codes.
 */
package com.mitazo.mubr01.demo

import android.os.SystemClock
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.mitazo.mubr01.demo.rfid.ReaderMode
import com.mitazo.mubr01.demo.ui.MainActivity
import com.mitazo.mubr01.stub.Mubr01
import com.norrilin.Functional
import com.zenmelio.SLBthReader.StatusE
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class InventoryTest {
    private val reader = Mubr01.get()
    private lateinit var activity: MainActivity
    private val screen get() = activity.window.decorView
    private val epcs get() = reader.module.tags.map { Functional.bytes_Hexstr(it.epc()) }

    @Before
    fun start() {
        activity = startWithReaderInRange()
        activity.connectReader()
    }

    @After
    fun stop() = closeApp()

    @Test
    fun passiveRoundsListEachLiveTagWithItsReadsMostReadFirst() {
        // A killed tag is not read, so only the first four may appear.
        reader.module.tags[4].killed = true
        activity.startInventory()
        activity.awaitTags(4, reads = 20)
        // A tone played through ToneGenerator signals that reads were reported.
        assertTrue(ShadowToneGenerator.getPlayedTones().isNotEmpty())
        activity.stopInventory()

        val rows = activity.tagRows()
        // Reads per round fall 13, 11, 9, 8 in module order, so most-read-first equals module
        // order. After three rounds the counts are 39, 33, 27 and 24, each a multiple of its rate.
        assertEquals(epcs.take(4), rows.map { it.epc })
        // Each 500 ms round the stand-in reads its tags 13, 11, 9 and 8 times.
        rows.zip(listOf(13, 11, 9, 8)).forEach { (r, n) -> assertEquals(0, r.count % n) }
        assertTrue(rows[0].lastRssi in -50..-48)
        assertTrue(screen.text(R.id.txtSummary).startsWith("[PASSIVE]  4 unique · ${rows.sumOf { it.count }} reads · "))
        val first = activity.findViewById<RecyclerView>(R.id.listTags).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(rows[0].epc, first.text(R.id.txtEpc))
        assertTrue(first.text(R.id.txtMeta).startsWith("reads ${rows[0].count}  ·  rssi ${rows[0].lastRssi} dBm  ·  "))
    }

    @Test
    fun activeReadingFillsTheTableThroughTheDataListenerUntilStopped() {
        activity.setMode(ReaderMode.ACTIVE)
        activity.startInventory()
        activity.awaitTags(5, reads = 3)
        activity.stopInventory()

        val rows = activity.tagRows()
        assertEquals(epcs.toSet(), rows.map { it.epc }.toSet())
        val total = rows.sumOf { it.count }
        assertTrue(screen.text(R.id.txtSummary).startsWith("[ACTIVE]  5 unique · $total reads · "))
        // A real sleep and simulated looper time both pass, so a read from either source after
        // stop would change the total.
        Thread.sleep(300)
        mainLooper.idleFor(Duration.ofMillis(300))
        assertEquals(total, activity.tagRows().sumOf { it.count })
    }

    @Test
    fun stoppingShowsTheReadsSinceTheLastTickAndTheRunsFinalRate() {
        val started = SystemClock.elapsedRealtime()
        activity.startInventory()
        activity.awaitTags(5)
        val end = System.currentTimeMillis() + 1200
        idleUntil { System.currentTimeMillis() > end } // rounds come in while the clock stands and no tick publishes them
        // Measured on SystemClock, which the rate uses, not on the wall clock the wait above runs
        // on.
        val ms = SystemClock.elapsedRealtime() - started
        activity.stopInventory()
        val total = activity.tagRows().sumOf { it.count }
        // The rate is total × 1000 / ms with integer division: 260 reads over 2000 ms shows 130
        // reads/s.
        assertEquals("[PASSIVE]  5 unique · $total reads · ${total * 1000 / ms} reads/s", screen.text(R.id.txtSummary))
    }

    @Test
    fun clearEmptiesTheTableAndCountsAndStaysPossibleWhileTagsAreShown() {
        activity.startInventory()
        activity.awaitTags(5)
        activity.stopInventory()
        // Powering off and three simulated seconds let the connection drop while rows stay in the
        // table.
        reader.powerOff()
        mainLooper.idleFor(Duration.ofSeconds(3))
        idleUntil { screen.text(R.id.txtConn) == "Disconnected" }
        val clear = activity.findViewById<View>(R.id.btnClear)
        // Once disconnected, inventory cannot start, yet Clear stays usable because rows are
        // shown.
        assertFalse(activity.findViewById<View>(R.id.btnInventory).isEnabled)
        assertTrue(clear.isEnabled)

        clear.performClick()
        mainLooper.idle()
        assertEquals(0, activity.tagRows().size)
        assertEquals("[PASSIVE]  0 unique · 0 reads · 0 reads/s", screen.text(R.id.txtSummary))
        // With the table empty, Clear disables itself again.
        assertFalse(clear.isEnabled)
    }

    @Test
    fun aRoundTheModuleFailsIsSkippedAndTheRunGoesOn() {
        // failNextRound fails one round with this status and is reset to null once used, as the
        // check below shows.
        reader.module.failNextRound = StatusE.HIGH_RETURN_LOSS
        activity.startInventory()
        activity.awaitTags(5)
        assertNull(reader.module.failNextRound)
        assertEquals("Stop inventory", screen.text(R.id.btnInventory))
        // A skipped round leaves no snackbar besides the connect message.
        assertTrue(activity.snackbars().none { it != "Connected to ${Mubr01.FACTORY_NAME}" })
    }
}
