/*
 * Turns form input into calls on the activity-scoped RfidViewModel for reading tag memory, writing
 * it, locking a region and killing a tag. Spinners hold enum names, and text fields supply the
 * word address, word count, hex data, EPC filter and passwords. While the view is started, the
 * fragment collects vm.state to enable the four action buttons and to show the last read result.
 * The binding exists only between onCreateView and onDestroyView.
 */
package com.mitazo.mubr01.demo.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.mitazo.mubr01.demo.databinding.FragmentTagopsBinding
import com.mitazo.mubr01.demo.rfid.ConnState
import com.mitazo.mubr01.demo.rfid.LockOp
import com.mitazo.mubr01.demo.rfid.LockRegion
import com.mitazo.mubr01.demo.rfid.MemBank
import com.mitazo.mubr01.demo.rfid.RfidViewModel
import kotlinx.coroutines.launch

/**
 * UI only - tag memory read/write, lock and kill all go through RfidViewModel.
 * No SDK imports.
 */
class TagOpsFragment : Fragment() {

    private var _b: FragmentTagopsBinding? = null
    /**
     * Accessing b outside the view lifecycle throws, because _b is null there.
     */
    private val b get() = _b!!
    /**
     * The view model is scoped to the activity, so connection and busy state are shared with other
     * fragments of that activity.
     */
    private val vm: RfidViewModel by activityViewModels()

    override fun onCreateView(inf: LayoutInflater, c: ViewGroup?, s: Bundle?): View {
        _b = FragmentTagopsBinding.inflate(inf, c, false); return b.root
    }

    override fun onViewCreated(v: View, s: Bundle?) {
        // Spinners list enum names so that valueOf can map the selection back; the bank spinner
        // defaults to USER.
        b.spBank.adapter = spinner(MemBank.values().map { it.name })
        b.spBank.setSelection(MemBank.USER.ordinal)
        b.spLockRegion.adapter = spinner(LockRegion.values().map { it.name })
        b.spLockOp.adapter = spinner(LockOp.values().map { it.name })

        // A blank or non-numeric address falls back to 0, and a blank or non-numeric count falls
        // back to 4.
        b.btnRead.setOnClickListener {
            // Empty EPC filter is passed as null.
            vm.readMemory(bank(), intOf(b.edWordAddr.text.toString(), 0),
                intOf(b.edWordCount.text.toString(), 4), epc(), pwd())
        }
        b.btnWrite.setOnClickListener {
            val data = b.edData.text.toString().trim()
            if (data.isEmpty()) { toast("Enter hex word data to write"); return@setOnClickListener }
            // The trimmed hex text is passed to the view model unparsed.
            vm.writeMemory(bank(), intOf(b.edWordAddr.text.toString(), 0), data, epc(), pwd())
        }
        b.btnLock.setOnClickListener {
            // These casts hold because each adapter was built from the enum name strings.
            val region = LockRegion.valueOf(b.spLockRegion.selectedItem as String)
            val op = LockOp.valueOf(b.spLockOp.selectedItem as String)
            vm.lock(region, op, pwd(), epc())
        }
        b.btnKill.setOnClickListener { confirmKill() }

        // Enable only when connected, not busy and no inventory is running.
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view drops below STARTED and restarts on return, so b is
            // only touched while the view exists.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                vm.state.collect { s ->
                    val on = s.conn == ConnState.CONNECTED && !s.busy && !s.inventoryRunning
                    listOf(b.btnRead, b.btnWrite, b.btnLock, b.btnKill).forEach { it.isEnabled = on }
                    // A null lastRead leaves the previously shown result in place.
                    s.lastRead?.let { b.txtReadResult.text = it }
                }
            }
        }
    }

    private fun confirmKill() {
        // The kill password is captured when the dialog opens, but the EPC filter is read when
        // Kill is pressed.
        val killPwd = b.edKillPwd.text.toString().trim()
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Kill tag?")
            .setMessage("This permanently and irreversibly disables the targeted tag. It can never be read again.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Kill") { _, _ -> vm.kill(killPwd, epc()) }
            .show()
    }

    private fun bank() = MemBank.valueOf(b.spBank.selectedItem as String)
    private fun epc(): String? = b.edEpcFilter.text.toString().trim().ifEmpty { null }
    private fun pwd() = b.edAccessPwd.text.toString().trim()
    /**
     * For example, " 12 " gives 12, while "0x10" or "" gives the default.
     */
    private fun intOf(s: String, def: Int) = s.trim().toIntOrNull() ?: def
    /**
     * The Snackbar is shown for 1500 ms.
     */
    private fun toast(m: String) = Snackbar.make(b.root, m, 1500).show()
    private fun spinner(items: List<String>) = ArrayAdapter(
        requireContext(), android.R.layout.simple_spinner_dropdown_item, items)
    /**
     * The binding is cleared so it is not held past the view's lifetime.
     */
    override fun onDestroyView() { super.onDestroyView(); _b = null }
}
