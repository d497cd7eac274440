/*
 * Drives the Settings and Info tabs of MainActivity through Robolectric against the reader from
 * Mubr01.get(), then checks both what the screen shows and what the reader's module holds. start()
 * gives every test a freshly reset reader and a started activity, and stop() disconnects and
 * destroys it. Helpers select a tab, or click a button and wait for its snackbar text. live()
 * lists the module's settings in the order of the applied list, so one assertEquals compares them
 * all.
 */
package com.mitazo.mubr01.demo

import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.slider.Slider
import com.google.android.material.tabs.TabLayout
import com.mitazo.mubr01.demo.rfid.ReaderHub
import com.mitazo.mubr01.demo.rfid.ReaderMode
import com.mitazo.mubr01.demo.rfid.RfidViewModel
import com.mitazo.mubr01.demo.ui.MainActivity
import com.mitazo.mubr01.stub.Mubr01
import com.mitazo.mubr01.stub.Mubr01Module
import com.norrilin.Region.RegionE
import com.zenmelio.SerialReader.RegionCode
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Mubr01.get() returns one static instance, so this is the same device in every test; start()
     * resets it before each one.
     */
    private val reader = Mubr01.get()
    private lateinit var activity: MainActivity
    /**
     * A getter rather than a stored value, because activity is only assigned in start(), after the
     * fields are initialised.
     */
    private val screen get() = activity.window.decorView

    @Before
    fun start() {
        activity = startWithReaderInRange()
    }

    @After
    fun stop() = closeApp()

    private fun <T : View> v(id: Int): T = activity.findViewById(id)

    private fun tab(i: Int) {
        v<TabLayout>(R.id.tabs).getTabAt(i)!!.select()
        // Advances the main looper's clock by a second, so the page switch and any work it posts
        // with a delay finish before views on the new page are looked up.
        mainLooper.idleFor(Duration.ofSeconds(1))
    }

    private fun click(id: Int, message: String) {
        v<View>(id).performClick()
        // Waits for the snackbar carrying message; idleUntil gives up with "timed out" after 60
        // seconds, so a wrong message fails the test instead of hanging it.
        idleUntil { message in activity.snackbars() }
    }

    /** The module's live read/write power, region code, session, target, Q mode and static Q. */
    private fun live() = with(reader.module) { listOf(readPower, writePower, region) + gen2.toList() }

    @Test
    fun settingsShowTheReadersApplyToItAndSavedOnesSurviveAPowerCycle() {
        // Set on the module before connecting, so the values checked below can only have come from
        // reading the reader.
        with(reader.module) { readPower = 2200; writePower = 2100; region = RegionCode(RegionE.Europe3) }
        // The gen2 values in live()'s order: session 2, target 1, Q mode 1 and static Q 7, which
        // show below as Session2, B, Static and 7.
        reader.module.gen2.apply { this[0] = 2; this[1] = 1; this[2] = 1; this[3] = 7 }
        tab(2)
        assertFalse(v<View>(R.id.btnApplyPower).isEnabled)
        activity.connectReader()
        val (read, write) = listOf(R.id.sliderRead, R.id.sliderWrite).map { v<Slider>(it) }
        // Slider values are the module's power divided by 100, so readPower 2200 shows as 22;
        // waiting for the device name too keeps later checks from racing the reads.
        idleUntil { read.value == 22f && screen.text(R.id.edDeviceName).isNotEmpty() }
        assertEquals(listOf(5f, 33f, 21f), listOf(write.valueFrom, write.valueTo, write.value))
        val spinners = listOf(R.id.spRegion, R.id.spSession, R.id.spTarget, R.id.spQ).map { v<Spinner>(it) }
        assertEquals(listOf("Europe3", "Session2", "B", "Static"), spinners.map { it.selectedItem })
        assertEquals("7", screen.text(R.id.edStaticQ))
        assertEquals(listOf("NA", "China", "Europe1", "Europe3", "Korea", "IN", "OPEN"),
            (0 until spinners[0].count).map { spinners[0].getItemAtPosition(it) })

        read.value = 30f; write.value = 28f
        click(R.id.btnApplyPower, "RF power set")
        spinners[0].setSelection(4)
        click(R.id.btnApplyRegion, "Region set to Korea")
        // Session position 3 and target position 2 reach the module as 3 and 2, Q mode stays 1 and
        // static Q becomes 9.
        spinners[1].setSelection(3); spinners[2].setSelection(2); v<EditText>(R.id.edStaticQ).setText("9")
        click(R.id.btnApplyGen2, "Gen2 settings applied")
        val applied = listOf(3000, 2800, RegionCode(RegionE.Korea), 3, 2, 1, 9)
        assertEquals(applied, live())

        click(R.id.btnSavePermanent, "Settings saved to reader flash")
        read.value = 20f
        v<View>(R.id.btnApplyPower).performClick()
        // Read power 2000 is applied live but not saved; the button re-enabling shows the apply
        // has finished.
        idleUntil { reader.module.readPower == 2000 && v<View>(R.id.btnApplyPower).isEnabled }
        reader.powerOff(); reader.powerOn()
        // After power-up the module reloads the saved settings, so read power is back to 3000 and
        // the unsaved 2000 is gone.
        assertEquals(applied, live())
    }

    @Test
    fun anUnknownRegionFailsBeforeTheReaderIsTouched() {
        activity.connectReader()
        val vm = ViewModelProvider(activity)[RfidViewModel::class.java]
        idleUntil { vm.state.value.deviceName != null }
        // With the reader off any command would fail, so getting the unsupported-region message
        // shows the region name is checked before anything is sent.
        reader.powerOff()
        vm.applyRegion("Mars")
        idleUntil { "Unsupported region: Mars" in activity.snackbars() }
    }

    @Test
    fun deviceNameIsReadAndSetAndAdvertisedAfterAPowerCycle() {
        activity.connectReader()
        tab(2)
        val name = v<EditText>(R.id.edDeviceName)
        idleUntil { name.text.toString() == Mubr01.FACTORY_NAME }
        name.setText("")
        click(R.id.btnSetName, "Enter a device name")
        v<View>(R.id.btnReadName).performClick()
        idleUntil { name.text.toString() == Mubr01.FACTORY_NAME }

        name.setText("Dock-7")
        click(R.id.btnSetName, "Device name set (power-cycle to apply)")
        // The new name is stored, but the reader keeps reporting the old one until a power cycle
        // reloads it.
        assertEquals(Mubr01.FACTORY_NAME, reader.name())
        reader.powerOff(); reader.powerOn()
        assertEquals("Dock-7", reader.name())
    }

    @Test
    fun activeModeTakesTheActivePathAndInventoryDisablesTheApplyButtons() {
        activity.connectReader()
        tab(2)
        v<RadioButton>(R.id.rbActive).isChecked = true
        click(R.id.btnApplyMode, "Mode: active")
        assertEquals(ReaderMode.ACTIVE, ReaderHub.mode)
        tab(0)
        activity.startInventory()
        activity.awaitTags(5)
        tab(2)
        assertFalse(v<View>(R.id.btnApplyPower).isEnabled)
        tab(0)
        activity.stopInventory()
        assertTrue(screen.text(R.id.txtSummary).startsWith("[ACTIVE]  5 unique"))
    }

    @Test
    fun keyboardHelpersOpenTheInputMethodSettingsOrShowTheHint() {
        tab(2)
        v<View>(R.id.btnEnableKeyboard).performClick()
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // checkActivities(true) makes startActivity throw when no activity resolves the intent,
        // which drives the button to its text-hint fallback.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        click(R.id.btnEnableKeyboard, "Open Settings → System → Languages & input → Keyboards")
        v<View>(R.id.btnChooseKeyboard).performClick()
    }

    @Test
    fun infoShowsTheReadersDetailsOnRefreshAndItsFailure() {
        tab(3)
        ViewModelProvider(activity)[RfidViewModel::class.java].refreshInfo()
        idleUntil { "Info failed: Not connected" in activity.snackbars() }
        activity.connectReader()
        v<View>(R.id.btnRefreshInfo).performClick()
        idleUntil { screen.text(R.id.txtInfo).startsWith("Software") }
        assertEquals("Software: ${Mubr01Module.SOFTWARE}\nHardware: ${Mubr01Module.HARDWARE}\nModel: MODOULE_M6E\n" +
            "Board: MAINBOARD_SERIAL\nTemperature: 33 °C\nProtocols: GEN2, ISO18000-6B", screen.text(R.id.txtInfo))
    }
}
