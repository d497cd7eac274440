/*
 * Exercises RfidKeyboardService as the system would. The service is created, its InputMethod
 * interface starts input on Field connections, and showWindow brings up the strip whose views the
 * tests click and read. ReaderHub.inventoryRunning is shared with the app, so tests see whether
 * the keyboard started or stopped an inventory. ReaderPrefs supplies the reader the keyboard
 * connects to.
 */
package com.mitazo.mubr01.demo

import android.os.Binder
import android.os.IBinder
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import com.mitazo.mubr01.demo.ime.RfidKeyboardService
import com.mitazo.mubr01.demo.rfid.ReaderHub
import com.mitazo.mubr01.demo.rfid.ReaderMode
import com.mitazo.mubr01.demo.rfid.ReaderPrefs
import com.mitazo.mubr01.stub.Mubr01
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class KeyboardTest {
    /** A focused text field: what the keyboard commits, with each Enter as "⏎". */
    private class Field : BaseInputConnection(View(RuntimeEnvironment.getApplication()), true) {
        val info = EditorInfo().apply { inputType = InputType.TYPE_CLASS_TEXT }
        val typed = StringBuilder()
        override fun commitText(text: CharSequence, newCursorPosition: Int) = true.also { typed.append(text) }
        /**
         * Only the key-up counts, so a down and up pair for one Enter adds a single ⏎.
         */
        override fun sendKeyEvent(e: KeyEvent) =
            true.also { if (e.action == KeyEvent.ACTION_UP && e.keyCode == KeyEvent.KEYCODE_ENTER) typed.append('⏎') }
    }

    private val service = Robolectric.buildService(RfidKeyboardService::class.java).create()
    private val kb = service.get()
    private val im = kb.onCreateInputMethodInterface() as InputMethod
    /**
     * Lazy, so the decor view is fetched on first use, after show has brought the strip up.
     */
    private val strip by lazy { kb.window.window!!.decorView }

    init {
        // No system binds this service here, so a fresh Binder is set as the window token that
        // showWindow needs to add its window.
        ReflectionHelpers.callInstanceMethod<Unit>(kb.window, "setToken", ClassParameter.from(IBinder::class.java, Binder()))
    }

    /** Focus lands in [field] and the strip comes up, as the system does it. */
    private fun show(field: Field) {
        im.startInput(field, field.info)
        kb.showWindow(true)
    }

    private fun click(id: Int) = strip.findViewById<View>(id).performClick()

    @After
    fun stop() {
        service.destroy()
        closeApp()
    }

    @Test
    fun connectWithNoReaderRememberedSaysSo() {
        show(Field())
        val views = listOf(R.id.kbStatus, R.id.kbHint, R.id.kbConnect, R.id.kbRead, R.id.kbEnter, R.id.kbDedupe, R.id.kbSwitch)
        assertEquals(
            listOf("Disconnected", "Tap Start to type tag reads into the focused field", "Connect", "Start", "Enter", "Dedupe", "Switch"),
            views.map { strip.text(it) },
        )
        click(R.id.kbConnect)
        // With nothing saved in ReaderPrefs, Connect has no address to use.
        assertEquals("No reader remembered: connect once in the app", strip.text(R.id.kbStatus))
    }

    @Test
    fun typesEachCodeOnceWithEnterWaitingForTheNextField() {
        startWithReaderInRange()
        // Saved directly so the keyboard has an address to connect to without the app's scan.
        ReaderPrefs.save(kb, Mubr01.MAC, Mubr01.FACTORY_NAME)
        val first = Field()
        show(first)
        click(R.id.kbConnect)
        idleUntil { strip.text(R.id.kbStatus) == "MUBR01-6E2F · ready" }
        assertEquals("Disconnect", strip.text(R.id.kbConnect))

        click(R.id.kbRead)
        idleUntil { first.typed.endsWith("⏎") }
        // The first field stays focused a while, so the later count of one ⏎ proves typing waits
        // for a new field.
        mainLooper.idleFor(Duration.ofMillis(300))
        val second = Field()
        im.startInput(second, second.info)
        idleUntil { second.typed.endsWith("⏎") }
        // Idling inside the condition advances the looper so queued typing proceeds. Four codes of
        // 25 characters each, ⏎ included, fill the second field.
        idleUntil {
            mainLooper.idleFor(Duration.ofMillis(100))
            second.typed.length == 4 * 25
        }
        // Two more simulated seconds give any repeated read time to be typed, so the sorted
        // comparison proves each code appears exactly once.
        mainLooper.idleFor(Duration.ofSeconds(2))
        val codes = (first.typed.toString() + second.typed).split('⏎').dropLast(1)
        // Upper-case two-digit hex per byte, the form the keyboard types.
        assertEquals(Mubr01.get().module.tags.map { it.epc().joinToString("") { b -> "%02X".format(b) } }.sorted(), codes.sorted())
        assertEquals(1, first.typed.count { it == '⏎' })

        click(R.id.kbRead)
        assertFalse(ReaderHub.inventoryRunning.value)
        assertEquals("MUBR01-6E2F · ready", strip.text(R.id.kbStatus))
    }

    @Test
    fun armsItselfInActiveModeWhileShownAndDisarmsWhenHidden() {
        startWithReaderInRange().apply { connectReader(); setMode(ReaderMode.ACTIVE) }
        val field = Field()
        show(field)
        // In active mode, showing the strip alone starts an inventory; no Read tap is needed.
        assertTrue(ReaderHub.inventoryRunning.value)
        assertEquals("MUBR01-6E2F · armed, pull the trigger", strip.text(R.id.kbStatus))
        assertEquals("Pull the reader's trigger to type tags into the focused field", strip.text(R.id.kbHint))
        idleUntil { field.typed.endsWith("⏎") }

        kb.hideWindow()
        // Hiding stops the inventory the keyboard armed.
        assertFalse(ReaderHub.inventoryRunning.value)
        assertEquals("MUBR01-6E2F · trigger mode", strip.text(R.id.kbStatus))

        // Started by the app before the strip shows, and hiding then leaves it running, unlike the
        // run the keyboard armed itself.
        ReaderHub.startInventory()
        show(Field())
        kb.hideWindow()
        assertTrue(ReaderHub.inventoryRunning.value)
    }
}
