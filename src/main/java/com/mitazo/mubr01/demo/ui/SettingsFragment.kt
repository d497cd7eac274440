/*
 * Settings screen for an RFID reader that sends power, region, Gen2, mode and device-name changes
 * to an activity-scoped RfidViewModel and mirrors its state back into the widgets. Button
 * listeners call view model methods, while a coroutine collects vm.state and passes each UiState
 * to render. render enables the action buttons only when the reader is connected, not busy and not
 * running an inventory. It also seeds each control from reader data once, guarded by the init
 * flags, so later emissions don't overwrite what the user is editing.
 */
package com.mitazo.mubr01.demo.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.snackbar.Snackbar
import com.mitazo.mubr01.demo.R
import com.mitazo.mubr01.demo.databinding.FragmentSettingsBinding
import com.mitazo.mubr01.demo.rfid.ConnState
import com.mitazo.mubr01.demo.rfid.Gen2Settings
import com.mitazo.mubr01.demo.rfid.ReaderMode
import com.mitazo.mubr01.demo.rfid.RfidViewModel
import kotlinx.coroutines.launch

class SettingsFragment : Fragment() {
    private var _b: FragmentSettingsBinding? = null
    /**
     * Throws if used after onDestroyView has cleared _b, so it is only touched from view callbacks
     * and render.
     */
    private val b get() = _b!!
    private val vm: RfidViewModel by activityViewModels()

    /**
     * Each flag turns true the first time render fills its control. Only modeInit is reset (on
     * disconnect), and none are reset in onDestroyView.
     */
    private var powerInit = false
    private var regionInit = false
    private var gen2Init  = false
    private var modeInit  = false
    /**
     * Last name written into the name field. Read Name sets it to null so the next emitted name is
     * written again, even if unchanged.
     */
    private var shownName: String? = null

    override fun onCreateView(inflater: LayoutInflater, c: ViewGroup?, s: Bundle?): View {
        _b = FragmentSettingsBinding.inflate(inflater, c, false); return b.root
    }

    override fun onViewCreated(v: View, s: Bundle?) {
        b.spSession.adapter = spinner(listOf("Session0","Session1","Session2","Session3"))
        b.spTarget.adapter  = spinner(listOf("A","B","AB","BA"))
        b.spQ.adapter       = spinner(listOf("Dynamic","Static"))

        // Labels are filled from the slider defaults here because the change listeners only fire
        // on later changes.
        b.txtReadPower.text  = getString(R.string.read_power,  b.sliderRead.value.toInt())
        b.txtWritePower.text = getString(R.string.write_power, b.sliderWrite.value.toInt())
        b.sliderRead.addOnChangeListener { _, x, _ -> b.txtReadPower.text  = getString(R.string.read_power,  x.toInt()) }
        b.sliderWrite.addOnChangeListener { _, x, _ -> b.txtWritePower.text = getString(R.string.write_power, x.toInt()) }

        b.btnApplyPower.setOnClickListener { vm.applyPower(b.sliderRead.value.toInt(), b.sliderWrite.value.toInt()) }
        // A null or non-String selection sends nothing.
        b.btnApplyRegion.setOnClickListener { (b.spRegion.selectedItem as? String)?.let { r -> vm.applyRegion(r) } }
        b.btnApplyGen2.setOnClickListener {
            // An empty or non-numeric static Q, such as "abc", falls back to 4.
            vm.applyGen2(Gen2Settings(
                session = b.spSession.selectedItem as String,
                target  = b.spTarget.selectedItem as String,
                qMode   = b.spQ.selectedItem as String,
                staticQ = b.edStaticQ.text.toString().toIntOrNull() ?: 4))
        }
        b.btnSavePermanent.setOnClickListener { vm.savePermanent() }

        // Mode
        b.btnApplyMode.setOnClickListener { vm.setMode(b.rbActive.isChecked) }

        // Device name
        b.btnReadName.setOnClickListener { shownName = null; b.edDeviceName.clearFocus(); vm.loadDeviceName() }
        b.btnSetName.setOnClickListener {
            val n = b.edDeviceName.text.toString().trim()
            // The name is trimmed first, so input made only of spaces counts as empty.
            if (n.isEmpty()) toast("Enter a device name") else vm.setDeviceName(n)
        }

        // Keyboard helpers
        b.btnEnableKeyboard.setOnClickListener {
            // If no activity handles the intent, the user gets manual directions instead.
            try { startActivity(Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS)) }
            catch (_: Throwable) { toast("Open Settings → System → Languages & input → Keyboards") }
        }
        b.btnChooseKeyboard.setOnClickListener {
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showInputMethodPicker()
        }

        // Collection stops when the view drops below STARTED and restarts on return, so render
        // never runs without a binding.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                vm.state.collect { render(it) }
            }
        }
    }

    private fun render(s: RfidViewModel.UiState) {
        val on = s.conn == ConnState.CONNECTED && !s.busy && !s.inventoryRunning
        listOf(b.btnApplyPower, b.btnApplyRegion, b.btnApplyGen2, b.btnSavePermanent,
               b.btnReadName, b.btnSetName, b.btnApplyMode).forEach { it.isEnabled = on }

        // The radio buttons take the reader's mode on the first connected state. Resetting on
        // disconnect lets the next connection reseed them.
        if (!modeInit && s.conn == ConnState.CONNECTED) {
            modeInit = true
            if (s.mode == ReaderMode.ACTIVE) b.rbActive.isChecked = true else b.rbPassive.isChecked = true
        }
        if (s.conn == ConnState.DISCONNECTED) modeInit = false

        // The field is not overwritten while it has focus, so typing is not replaced mid-edit.
        s.deviceName?.let { nm ->
            if (nm != shownName && !b.edDeviceName.hasFocus()) { shownName = nm; b.edDeviceName.setText(nm) }
        }

        s.power?.let { p ->
            if (!powerInit) {
                powerInit = true
                // valueFrom is capped at the current valueTo, then valueTo is kept at least one
                // above it. For example, with valueTo 30 and min = max = 20, the range becomes
                // 20..21. Write power reuses the read range.
                b.sliderRead.valueFrom = p.minDbm.toFloat().coerceAtMost(b.sliderRead.valueTo)
                b.sliderRead.valueTo   = p.maxDbm.toFloat().coerceAtLeast(b.sliderRead.valueFrom + 1)
                b.sliderWrite.valueFrom = b.sliderRead.valueFrom
                b.sliderWrite.valueTo   = b.sliderRead.valueTo
                // Reader values are clamped into the new range, so an out-of-range value is moved
                // to the nearest end.
                b.sliderRead.value  = p.readDbm.toFloat().coerceIn(b.sliderRead.valueFrom, b.sliderRead.valueTo)
                b.sliderWrite.value = p.writeDbm.toFloat().coerceIn(b.sliderWrite.valueFrom, b.sliderWrite.valueTo)
            }
        }
        if (!regionInit && s.supportedRegions.isNotEmpty()) {
            regionInit = true
            // The region list comes from the reader. The current region is selected only when it
            // appears in that list.
            b.spRegion.adapter = spinner(s.supportedRegions)
            s.region?.let { r -> s.supportedRegions.indexOf(r).let { if (it >= 0) b.spRegion.setSelection(it) } }
        }
        if (!gen2Init) s.gen2?.let { g ->
            gen2Init = true
            selectByValue(b.spSession, g.session); selectByValue(b.spTarget, g.target)
            selectByValue(b.spQ, g.qMode); b.edStaticQ.setText(g.staticQ.toString())
        }
    }

    /**
     * Items are matched by equality. If there is no adapter or no match, the selection stays
     * unchanged.
     */
    private fun selectByValue(sp: Spinner, value: String) {
        val a = sp.adapter ?: return
        for (i in 0 until a.count) if (a.getItem(i) == value) { sp.setSelection(i); return }
    }
    private fun spinner(items: List<String>) =
        ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, items)
    /**
     * Shown for 1500 ms.
     */
    private fun toast(m: String) = Snackbar.make(b.root, m, 1500).show()
    override fun onDestroyView() { super.onDestroyView(); _b = null }
}
