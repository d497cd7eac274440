package com.mitazo.mubr01.demo

import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.mitazo.mubr01.demo.rfid.ConnState
import com.mitazo.mubr01.demo.rfid.ReaderHub
import com.mitazo.mubr01.demo.rfid.ReaderMode
import com.mitazo.mubr01.demo.rfid.RfidViewModel
import com.mitazo.mubr01.demo.rfid.TagRow
import com.mitazo.mubr01.demo.ui.TagAdapter
import com.mitazo.mubr01.demo.ui.MainActivity
import com.mitazo.mubr01.stub.Mubr01
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/* Test helpers around the MUBR01 stand-in (stubs/): the app with the reader in range, and its connect through the screen. */

val mainLooper get() = shadowOf(Looper.getMainLooper())

private var app: ActivityController<MainActivity>? = null

/** A factory-new stand-in, powered on; Bluetooth on, its permissions granted; MainActivity started. */
fun startWithReaderInRange(): MainActivity {
    closeApp()
    Mubr01.get().reset()
    val application = RuntimeEnvironment.getApplication()
    // The hub lives as long as the process, as in the app, but each test has a new application.
    ReaderHub::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(ReaderHub, application)
    runBlocking { ReaderHub.setMode(ReaderMode.PASSIVE) }
    shadowOf(application).grantPermissions(*BleRequirements.requiredPermissions())
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { app = it }.get()
}

/**
 * Leaves the process-wide hub disconnected and destroys the screen with its view model, whose
 * collectors of the hub would otherwise outlive the test.
 */
fun closeApp() {
    if (ReaderHub.conn.value == ConnState.CONNECTED) ReaderHub.disconnectAsync()
    idleUntil { ReaderHub.conn.value == ConnState.DISCONNECTED }
    app?.pause()?.stop()?.destroy()
    app = null
}

/** A configuration change (rotation): the screen is destroyed and made anew. */
fun rotate(): MainActivity = app!!.recreate().get()

/** Runs the main looper's due work while the SDK thread and the stand-in work, until [done]. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        mainLooper.idle()
        Thread.sleep(5)
    }
}

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun MainActivity.snackbars(): List<String> {
    fun find(v: View): List<String> = when {
        v.id == com.google.android.material.R.id.snackbar_text -> listOf((v as TextView).text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { find(v.getChildAt(it)) }
        else -> emptyList()
    }
    return find(window.decorView)
}

fun scanSheet(): Dialog = ShadowDialog.getLatestDialog()

/** The scan sheet's first reader, once the list shows one. */
fun Dialog.firstReader(): View {
    val list = findViewById<RecyclerView>(R.id.listDevices)
    idleUntil {
        mainLooper.idleFor(Duration.ofMillis(100))
        list.findViewHolderForAdapterPosition(0) != null
    }
    return list.findViewHolderForAdapterPosition(0)!!.itemView
}

/** Scan & connect, then a tap on the stand-in; returns once the bar shows it connected. */
fun MainActivity.connectReader() {
    findViewById<View>(R.id.btnConnect).performClick()
    scanSheet().firstReader().performClick()
    idleUntil { window.decorView.text(R.id.txtConn) == "Connected to ${Mubr01.FACTORY_NAME}" }
}

/** Passive or active inventory, set as Settings' Apply mode does. */
fun MainActivity.setMode(mode: ReaderMode) {
    ViewModelProvider(this)[RfidViewModel::class.java].setMode(mode == ReaderMode.ACTIVE)
    idleUntil { ReaderHub.mode == mode }
}

/** Taps Start inventory (in the current mode) and returns once the button shows Stop. */
fun MainActivity.startInventory() {
    findViewById<View>(R.id.btnInventory).performClick()
    idleUntil { window.decorView.text(R.id.btnInventory) == "Stop inventory" }
}

/** Taps Stop inventory; returns once the run has ended and its last reads are shown. */
fun MainActivity.stopInventory() {
    findViewById<View>(R.id.btnInventory).performClick()
    idleUntil { window.decorView.text(R.id.btnInventory) == "Start inventory" }
    shadowOf(mainLooper).idleFor(Duration.ofMillis(500))
}

/** The inventory table's rows as the screen lists them (most read first). */
fun MainActivity.tagRows(): List<TagRow> = (findViewById<RecyclerView>(R.id.listTags).adapter as TagAdapter).currentList

/** Lets the inventory run until the table lists [n] tags, each read at least [reads] times. */
fun MainActivity.awaitTags(n: Int, reads: Int = 1) = idleUntil {
    shadowOf(mainLooper).idleFor(Duration.ofMillis(200))
    tagRows().size >= n && tagRows().all { it.count >= reads }
}
