/*
 * Exercises the Tag ops tab's read, write, lock and kill buttons against the tags of the reader's
 * module, after start() has reset the reader and opened that tab. The tests set tag memory and
 * passwords on the tag objects directly, and then check the screen's result text, its snackbars
 * and the tags' state. press() waits until a button is enabled and no snackbar is left before
 * clicking, so the next message can be told apart from the last one. tap() and read() then wait
 * for that message or result.
 */
package com.mitazo.mubr01.demo

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.google.android.material.tabs.TabLayout
import com.mitazo.mubr01.demo.ui.MainActivity
import com.mitazo.mubr01.stub.Mubr01
import com.mitazo.mubr01.stub.Mubr01Tag
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TagOpsTest {
    /**
     * The tag objects the tests edit directly to set up memory and passwords.
     */
    private val tags = Mubr01.get().module.tags
    private lateinit var activity: MainActivity
    /**
     * The order of the flags that enabled() returns.
     */
    private val buttons = listOf(R.id.btnRead, R.id.btnWrite, R.id.btnLock, R.id.btnKill)

    @Before
    fun start() {
        activity = startWithReaderInRange()
        tab(1)
    }

    @After
    fun stop() = closeApp()

    private fun tab(i: Int) {
        activity.findViewById<TabLayout>(R.id.tabs).getTabAt(i)!!.select()
        mainLooper.idleFor(Duration.ofSeconds(1))
    }
    private fun enabled() = buttons.map { activity.findViewById<View>(it).isEnabled }
    private fun type(id: Int, s: String) = activity.findViewById<EditText>(id).setText(s)
    private fun pick(id: Int, item: String) = activity.findViewById<Spinner>(id).run {
        setSelection((0 until count).first { getItemAtPosition(it) == item })
    }
    private fun result() = activity.window.decorView.text(R.id.txtReadResult)

    /**
     * idleFor moves the clock 100 ms each round, which lets an earlier snackbar time out; idle
     * alone would run only work that is already due.
     */
    private fun await(done: () -> Boolean) = idleUntil { mainLooper.idleFor(Duration.ofMillis(100)); done() }

    /** A tap on [id] once the last op has ended and its message has gone (so the next one shows at once). */
    private fun press(id: Int) = activity.findViewById<View>(id).run {
        await { isEnabled && activity.snackbars().isEmpty() }
        performClick()
    }

    /** A tap on [id], then [msg] shown. */
    private fun tap(id: Int, msg: String) {
        press(id)
        await { msg in activity.snackbars() }
    }

    private fun read(expected: String) {
        press(R.id.btnRead)
        await { result() == expected }
    }

    @Test
    fun readsTheWordsOfTheFirstOrTheFilteredTagOnlyWhileConnected() {
        assertEquals(listOf(false, false, false, false), enabled())
        activity.connectReader()
        assertEquals(listOf(true, true, true, true), enabled())

        // Puts four known words into the second tag's USER bank; the result below shows them, so
        // the EPC filter selected that tag rather than the first.
        shortArrayOf(0x1111, 0x2222, 0x3333, 0x4444).copyInto(tags[1].bank[Mubr01Tag.USER])
        type(R.id.edEpcFilter, "E2003412")
        press(R.id.btnRead)
        // All four buttons are disabled while an operation runs.
        assertEquals(listOf(false, false, false, false), enabled())
        await { "Read OK" in activity.snackbars() }
        assertEquals("USER @0 (4w): 1111222233334444", result())

        pick(R.id.spBank, "TID")
        type(R.id.edEpcFilter, "")
        type(R.id.edWordCount, "6")
        // With the filter cleared the first tag is read, and 6 words give 24 hex digits of TID.
        read("TID @0 (6w): E2801170200020C4B4A10001")

        type(R.id.edEpcFilter, "DEAD")
        read("Read failed: Reader status 0x0400 NOFOUND")
        assertTrue("Read failed: Reader status 0x0400 NOFOUND" in activity.snackbars())
    }

    @Test
    fun writesWholeHexWordsThatAReadThenShows() {
        activity.connectReader()
        tap(R.id.btnWrite, "Enter hex word data to write")
        type(R.id.edData, "ABC")
        // Three hex digits are not whole 4-digit words, so the write is refused before it starts.
        tap(R.id.btnWrite, "Data must be a non-empty hex string whose length is a multiple of 4 (one word = 4 hex chars)")

        type(R.id.edData, "CAFEBABE")
        type(R.id.edEpcFilter, "E2003412")
        tap(R.id.btnWrite, "Wrote USER @0")
        read("USER @0 (4w): CAFEBABE00000000")
        // tags[0]'s USER word 0 is still 0, so the write reached only the tag that the filter
        // matched.
        assertEquals(0, tags[0].bank[Mubr01Tag.USER][0].toInt())
    }

    @Test
    fun aLockHoldsAgainstAWrongPasswordUntilUnlockedAndAPermalockForever() {
        tags[0].setPasswords(0, 0x12345678)
        activity.connectReader()
        type(R.id.edAccessPwd, "12345678")
        pick(R.id.spLockRegion, "USER")
        pick(R.id.spLockOp, "LOCK")
        tap(R.id.btnLock, "LOCK USER done")

        type(R.id.edData, "AAAA")
        type(R.id.edAccessPwd, "87654321")
        // A wrong access password fails with GEN2OTHER_ERR, no password is refused as MEM_LOCKED,
        // and only the lock's password writes.
        tap(R.id.btnWrite, "Reader status 0x0420 GEN2OTHER_ERR")
        type(R.id.edAccessPwd, "")
        tap(R.id.btnWrite, "Reader status 0x0424 MEM_LOCKED")
        type(R.id.edAccessPwd, "12345678")
        tap(R.id.btnWrite, "Wrote USER @0")

        pick(R.id.spLockOp, "UNLOCK")
        tap(R.id.btnLock, "UNLOCK USER done")
        type(R.id.edAccessPwd, "")
        type(R.id.edWordAddr, "1")
        tap(R.id.btnWrite, "Wrote USER @1")

        type(R.id.edAccessPwd, "12345678")
        pick(R.id.spLockOp, "PERMALOCK")
        tap(R.id.btnLock, "PERMALOCK USER done")
        type(R.id.edData, "BBBB")
        tap(R.id.btnWrite, "Reader status 0x0424 MEM_LOCKED")
        tap(R.id.btnRead, "Read OK")
        pick(R.id.spLockOp, "UNLOCK")
        tap(R.id.btnLock, "Reader status 0x0424 MEM_LOCKED")
        // Word 1 still holds AAAA from the write made while unlocked; the BBBB write after the
        // permalock never landed.
        assertEquals("USER @1 (4w): AAAA000000000000", result())
    }

    @Test
    fun killsTheTagAfterItsConfirmationWithTheKillPasswordOnlySoNoInventoryListsIt() {
        tags[0].setPasswords(0x0BADCAFE, 0)
        activity.connectReader()
        fun kill(pwd: String, msg: String) {
            type(R.id.edKillPwd, pwd)
            press(R.id.btnKill)
            // Lets the confirmation dialog show before it is fetched and confirmed.
            mainLooper.idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            await { msg in activity.snackbars() }
        }
        kill("11111111", "Reader status 0x040C INVAILDKILLPWD")
        kill("0BADCAFE", "Tag killed")
        assertTrue(tags[0].killed)

        tab(0)
        activity.startInventory()
        // The quick-read session skips killed tags, so exactly four are listed and the killed
        // tag's EPC is missing.
        activity.awaitTags(4)
        tab(1)
        assertEquals(listOf(false, false, false, false), enabled())
        tab(0)
        activity.stopInventory()
        val epcs = activity.tagRows().map { it.epc }
        assertEquals(4, epcs.size)
        assertFalse("E28011700000020C4B4A1234" in epcs)
    }
}
