/*
 * Drives an RFID inventory screen from a shared ViewModel. Buttons call ViewModel actions, and
 * each state emission, collected while the view is started, re-renders the tag list, the summary
 * and which buttons are enabled. An export is produced by the ViewModel, then a dialog offers
 * share, open or save. Save launches a create-document picker, and the picker's result callback
 * copies the file to the chosen Uri. The file awaiting a save target is held in a field and in
 * saved instance state, so it can be restored when the fragment is recreated.
 */
package com.mitazo.mubr01.demo.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.mitazo.mubr01.demo.R
import com.mitazo.mubr01.demo.databinding.FragmentInventoryBinding
import com.mitazo.mubr01.demo.export.InventoryExporter
import com.mitazo.mubr01.demo.export.InventoryReport
import com.mitazo.mubr01.demo.rfid.ConnState
import com.mitazo.mubr01.demo.rfid.RfidViewModel
import java.io.File
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Inventory tab: runs the tag inventory, shows the summary and exports the results. */
class InventoryFragment : Fragment() {

    private var _b: FragmentInventoryBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView; snack reads _b directly to avoid
     * this.
     */
    private val b get() = _b!!
    private val vm: RfidViewModel by activityViewModels()

    private val adapter = TagAdapter()
    private var beeper: Beeper? = null
    private var soundOn = true
    /**
     * Total read count from the previous emission, used to detect a rise. For example, 10 then 12
     * beeps, but 12 then 12 does not.
     */
    private var lastTotal = 0

    /** Export awaiting the user's save-target pick (kept in saved state). */
    private var pendingSave: File? = null

    /**
     * Registered in a property initializer, so it runs during construction as the Activity Result
     * API requires. There is one launcher per format because the contract's MIME type is fixed at
     * registration, and both launchers route to onSaveTarget.
     */
    private val saveExcel =
        registerForActivityResult(
            CreateDocument(InventoryExporter.Kind.EXCEL.mime),
        ) { onSaveTarget(it) }
    private val savePdf =
        registerForActivityResult(
            CreateDocument(InventoryExporter.Kind.PDF.mime),
        ) { onSaveTarget(it) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _b = FragmentInventoryBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        b.listTags.layoutManager = LinearLayoutManager(requireContext())
        b.listTags.adapter = adapter
        beeper = Beeper()
        soundOn = b.swSound.isChecked
        b.swSound.setOnCheckedChangeListener { _, checked -> soundOn = checked }

        b.btnInventory.setOnClickListener { vm.toggleInventory() }
        b.btnClear.setOnClickListener { vm.clearTags() }
        b.btnExportExcel.setOnClickListener { export(InventoryExporter.Kind.EXCEL) }
        b.btnExportPdf.setOnClickListener { export(InventoryExporter.Kind.PDF) }

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection is cancelled when the view drops below STARTED and restarts on return, so
            // binding writes only happen while the view exists.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                vm.state.collect { s ->
                    adapter.submitList(s.tags)
                    b.txtSummary.text =
                        "[${s.mode.name}]  " +
                            getString(R.string.inv_summary, s.uniqueCount, s.totalReads, s.readRate)
                    b.btnInventory.setText(
                        if (s.inventoryRunning) R.string.stop_inventory else R.string.start_inventory,
                    )
                    val connected = s.conn == ConnState.CONNECTED
                    b.btnInventory.isEnabled = connected
                    // Clear stays usable while disconnected as long as there are tags to wipe.
                    b.btnClear.isEnabled = connected || s.tags.isNotEmpty()
                    val hasData = s.tags.isNotEmpty()
                    b.btnExportExcel.isEnabled = hasData
                    b.btnExportPdf.isEnabled = hasData

                    // Beep only when the total read count rises while inventory runs.
                    if (s.inventoryRunning && soundOn && s.totalReads > lastTotal) {
                        beeper?.beep()
                    }
                    // Updated on every emission, so reads counted while sound is off or inventory
                    // is stopped are not beeped later.
                    lastTotal = s.totalReads
                }
            }
        }
    }

    /** Export through the ViewModel, then offer share/save/open. */
    private fun export(kind: InventoryExporter.Kind) {
        viewLifecycleOwner.lifecycleScope.launch {
            // vm.export yields a Result. A failure with no message falls back to the exception's
            // class name.
            vm.export(kind)
                .onSuccess { showExportReady(it, kind) }
                .onFailure { snack(getString(R.string.export_failed, it.message ?: it.javaClass.simpleName)) }
        }
    }

    private fun showExportReady(file: File, kind: InventoryExporter.Kind) {
        // Counts come from the state at dialog time, not at export time, so they can differ if
        // reads continue.
        val s = vm.state.value
        val tz = InventoryReport.tzLabel(TimeZone.getDefault(), System.currentTimeMillis())
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.export_ready_title, kind.label))
            .setMessage(getString(R.string.export_ready_message, file.name, s.uniqueCount, s.totalReads, tz))
            .setPositiveButton(R.string.export_share) { _, _ ->
                startActivity(InventoryExporter.shareIntent(requireContext(), file, kind))
            }
            .setNegativeButton(R.string.export_save) { _, _ ->
                pendingSave = file
                (if (kind == InventoryExporter.Kind.EXCEL) saveExcel else savePdf).launch(file.name)
            }
            .setNeutralButton(R.string.export_open) { _, _ ->
                try {
                    // No installed app may handle this file type; that case becomes a snackbar
                    // instead of a crash.
                    startActivity(InventoryExporter.viewIntent(requireContext(), file, kind))
                } catch (_: ActivityNotFoundException) {
                    snack(getString(R.string.export_no_viewer, kind.label))
                }
            }
            .show()
    }

    private fun onSaveTarget(dest: Uri?) {
        // Cleared before checking dest, so a cancelled pick also drops the pending file. A result
        // arriving with nothing pending does nothing.
        val file = pendingSave ?: return
        pendingSave = null
        if (dest == null) return // picker cancelled
        // The copy uses the application context so it doesn't hold on to the fragment's context.
        val ctx = requireContext().applicationContext
        // Uses the fragment's scope rather than the view's, so the copy continues if the view is
        // destroyed; its snackbar is then skipped.
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) {
                // runCatching inside the IO block turns any exception from the copy into a failed
                // Result handled on the main thread.
                runCatching { InventoryExporter.copyTo(ctx, file, dest) }
            }
            r.onSuccess { snack(getString(R.string.export_saved, file.name)) }
                .onFailure { snack(getString(R.string.export_failed, it.message ?: "save error")) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restore the export still waiting for a save target.
        savedInstanceState?.getString(KEY_PENDING)?.let { pendingSave = File(it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the absolute path is stored; with nothing pending the key is absent and onCreate
        // leaves pendingSave null.
        pendingSave?.let { outState.putString(KEY_PENDING, it.absolutePath) }
    }

    private fun snack(msg: String) {
        // Does nothing once the view is gone, so late coroutine results cannot touch a destroyed
        // binding.
        _b?.root?.let { Snackbar.make(it, msg, Snackbar.LENGTH_LONG).show() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Tied to the view lifecycle; a new Beeper is made in the next onViewCreated.
        beeper?.release()
        beeper = null
        _b = null
    }

    private companion object {
        const val KEY_PENDING = "pending_export"
    }
}

/** Save-As contract carrying the export's MIME type. */
private class CreateDocument(private val mime: String) : ActivityResultContracts.CreateDocument() {
    /**
     * Keeps the base intent, where input is the suggested file name, and replaces its type with
     * the export's MIME type.
     */
    override fun createIntent(context: Context, input: String): Intent = super.createIntent(context, input).setType(mime)
}
