/*
 * Drives MainActivity's connection bar and scan sheet against the shared Mubr01 reader. Tests
 * switch the reader with powerOn and powerOff to cover scanning, connecting, disconnecting and
 * losing the link. Each test gets a fresh activity from startWithReaderInRange and closes the app
 * afterwards. Asynchronous states are awaited with idleUntil on the bar's texts and the activity's
 * snackbars, except where a simulated interval must pass first.
 */
package com.mitazo.mubr01.demo

import android.bluetooth.BluetoothAdapter
import android.view.View
import com.mitazo.mubr01.demo.rfid.ReaderPrefs
import com.mitazo.mubr01.demo.ui.MainActivity
import com.mitazo.mubr01.stub.Mubr01
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    private val reader = Mubr01.get()
    private lateinit var activity: MainActivity
    /**
     * A getter, so it follows the new activity that rotate assigns.
     */
    private val bar get() = activity.window.decorView

    @Before
    fun start() {
        activity = startWithReaderInRange()
    }

    @After
    fun stop() = closeApp()

    @Test
    fun scanListsTheReaderOnceHeardAndATapConnectsToIt() {
        // Off at first, so two simulated seconds of scanning must show the empty status before the
        // reader appears.
        reader.powerOff()
        activity.findViewById<View>(R.id.btnConnect).performClick()
        val sheet = scanSheet()
        mainLooper.idleFor(Duration.ofSeconds(2))
        assertEquals("Scanning… no readers found yet", sheet.window!!.decorView.text(R.id.txtScanStatus))

        reader.powerOn()
        val item = sheet.firstReader()
        assertEquals(Mubr01.FACTORY_NAME, item.text(R.id.txtName))
        assertTrue(item.text(R.id.txtAddr).startsWith(Mubr01.MAC))
        assertEquals("Scanning… tap a reader to connect", sheet.window!!.decorView.text(R.id.txtScanStatus))

        item.performClick()
        mainLooper.idle()
        assertFalse(sheet.isShowing)
        assertEquals("Connecting…", bar.text(R.id.txtConn))
        idleUntil { bar.text(R.id.txtConn) == "Connected to MUBR01-6E2F" }
        idleUntil { "Connected to MUBR01-6E2F" in activity.snackbars() }
        assertEquals("Disconnect", bar.text(R.id.btnConnect))
        // A successful connect leaves the reader's address and name in ReaderPrefs.
        assertEquals(Mubr01.MAC, ReaderPrefs.address(activity))
        assertEquals("MUBR01-6E2F", ReaderPrefs.name(activity))
    }

    @Test
    fun disconnectFromTheBar() {
        activity.connectReader()
        activity.findViewById<View>(R.id.btnConnect).performClick()
        idleUntil { bar.text(R.id.txtConn) == "Disconnected" }
        idleUntil { "Disconnected" in activity.snackbars() }
        assertEquals("Scan & connect", bar.text(R.id.btnConnect))
    }

    @Test
    fun aReaderPoweredOffIsNoticedByTheWatchdog() {
        activity.connectReader()
        reader.powerOff()
        // Three simulated seconds pass so the watchdog can miss the reader before the bar is
        // polled.
        mainLooper.idleFor(Duration.ofSeconds(3))
        idleUntil { bar.text(R.id.txtConn) == "Disconnected" }
        idleUntil { "Reader disconnected (powered off or out of range)" in activity.snackbars() }
    }

    @Test
    fun connectingToAReaderThatNoLongerAnswersFails() {
        activity.findViewById<View>(R.id.btnConnect).performClick()
        val item = scanSheet().firstReader()
        // Powered off after being listed, so the sheet still offers it but the connection cannot
        // finish.
        reader.powerOff()
        item.performClick()
        idleUntil { bar.text(R.id.txtConn) == "Disconnected" }
        idleUntil { "GATT service discovery failed" in activity.snackbars() }
    }

    @Test
    fun rotatingWithTheScanSheetOpenClosesItAndStopsTheScan() {
        activity.findViewById<View>(R.id.btnConnect).performClick()
        val sheet = scanSheet()
        sheet.firstReader()
        activity = rotate()
        assertFalse(sheet.isShowing)
        // An empty list of LE scan callbacks on the shadow adapter means the scan was stopped.
        idleUntil { shadowOf(BluetoothAdapter.getDefaultAdapter()).leScanCallbacks.isEmpty() }
    }
}
