/*
 * Hosts the reader demo's four tabbed pages and a connect button whose flow runs from runtime
 * permissions, to switching Bluetooth on, to a bottom-sheet device scan. While the activity is
 * started, it renders the view model's state and shows its events as snackbars. The scan sheet and
 * its binding are set together in openScan and cleared together by the sheet's dismiss listener.
 * render updates the sheet only while that binding exists.
 */
package com.mitazo.mubr01.demo.ui

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayoutMediator
import com.mitazo.mubr01.demo.BleRequirements
import com.mitazo.mubr01.demo.R
import com.mitazo.mubr01.demo.databinding.ActivityMainBinding
import com.mitazo.mubr01.demo.databinding.SheetScanBinding
import com.mitazo.mubr01.demo.ime.RfidKeyboardService
import com.mitazo.mubr01.demo.rfid.ConnState
import com.mitazo.mubr01.demo.rfid.ReaderHub
import com.mitazo.mubr01.demo.rfid.RfidViewModel
import kotlinx.coroutines.launch

/**
 * Demo app: home = inventory for the connected reader; tabs for Tag ops, Settings, Info.
 * Disconnects the reader on exit unless the RFID keyboard is selected.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the collectors start, so render and snack can rely on it.
     */
    private lateinit var binding: ActivityMainBinding
    private val vm: RfidViewModel by viewModels()
    /**
     * Non-null only while a scan sheet is showing; render uses the paired binding as its signal to
     * refresh the device list.
     */
    private var scanSheet: BottomSheetDialog? = null
    private var scanSheetBinding: SheetScanBinding? = null

    /**
     * Dismissing here also stops the scan, through the dismiss listener set in openScan.
     */
    private val scanAdapter = DeviceAdapter { device ->
        vm.connect(device)
        scanSheet?.dismiss()
    }

    /**
     * Scanning continues only if every requested permission was granted; a single denial shows a
     * snackbar instead.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.all { it }) ensureBluetoothThenScan()
        else snack("Bluetooth permissions are required to use the reader.")
    }

    /**
     * The result code is ignored; the adapter state is checked again, so the user switching
     * Bluetooth on some other way also counts.
     */
    private val enableBtLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (BleRequirements.isBluetoothOn(this)) openScan() else snack("Bluetooth must be ON to use the reader.")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.pager.adapter = object : FragmentStateAdapter(this) {
            // Must match the createFragment branches: positions 0 to 3 map one-to-one, and
            // anything from 3 up falls to InfoFragment.
            override fun getItemCount(): Int = 4
            override fun createFragment(position: Int): Fragment = when (position) {
                0 -> InventoryFragment()
                1 -> TagOpsFragment()
                2 -> SettingsFragment()
                else -> InfoFragment()
            }
        }
        // Titles use the same position mapping as the pager adapter above, so the two must change
        // together.
        TabLayoutMediator(binding.tabs, binding.pager) { tab, pos ->
            tab.setText(when (pos) {
                0 -> R.string.tab_inventory
                1 -> R.string.tab_tagops
                2 -> R.string.tab_settings
                else -> R.string.tab_info
            })
        }.attach()

        binding.btnConnect.setOnClickListener { onConnectButton() }

        // lifecycle-aware collectors
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Both collectors are cancelled when the activity stops and relaunched when it starts
            // again.
            launch { vm.state.collect { render(it) } }
            launch { vm.events.collect { snack(it) } }
        } }
    }

    /**
     * When connected, the button disconnects. Otherwise permissions are checked before Bluetooth,
     * because the enable request comes after them in the flow.
     */
    private fun onConnectButton() {
        if (vm.state.value.conn == ConnState.CONNECTED) {
            vm.disconnect()
        } else if (!BleRequirements.hasAllPermissions(this)) {
            permissionLauncher.launch(BleRequirements.requiredPermissions())
        } else {
            ensureBluetoothThenScan()
        }
    }

    private fun ensureBluetoothThenScan() {
        if (BleRequirements.isBluetoothOn(this)) openScan()
        else enableBtLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
    }

    /**
     * The list is seeded with the devices already known, so the sheet is not empty while it waits
     * for the next state emission.
     */
    private fun openScan() {
        vm.startScan()
        val sb = SheetScanBinding.inflate(layoutInflater).also { scanSheetBinding = it }
        sb.listDevices.layoutManager = LinearLayoutManager(this)
        sb.listDevices.adapter = scanAdapter
        scanAdapter.submitList(vm.state.value.devices)
        val dlg = BottomSheetDialog(this).apply {
            setContentView(sb.root)
            // Every way of closing the sheet runs this, so the scan stops and render stops
            // touching the sheet's views.
            setOnDismissListener { vm.stopScan(); scanSheet = null; scanSheetBinding = null }
            show()
        }
        scanSheet = dlg
    }

    private fun render(s: RfidViewModel.UiState) {
        binding.txtConn.text = when (s.conn) {
            ConnState.CONNECTED -> getString(R.string.connected_to, s.connectedName ?: "")
            ConnState.CONNECTING -> getString(R.string.connecting)
            ConnState.DISCONNECTED -> getString(R.string.disconnected)
        }
        // The subtitle is blank unless connected.
        binding.txtConnSub.text = if (s.conn == ConnState.CONNECTED)
            "MUBR01 · BLE" else ""
        binding.btnConnect.setText(if (s.conn == ConnState.CONNECTED) R.string.disconnect else R.string.scan_connect)
        // scan sheet
        scanSheetBinding?.let { sb ->
            scanAdapter.submitList(s.devices.toList())
            // An empty device list shows the no-devices text; otherwise the status reads as
            // scanning.
            sb.txtScanStatus.text = if (s.devices.isEmpty()) getString(R.string.no_devices) else getString(R.string.scanning)
        }
    }

    private fun snack(msg: String) = Snackbar.make(binding.root, msg, Snackbar.LENGTH_SHORT).show()

    override fun onDestroy() {
        super.onDestroy()
        // Its window would leak on rotation, and its dismiss listener is what stops the scan.
        scanSheet?.dismiss()
        // isFinishing is false on a configuration change, so rotation keeps the connection. The
        // reader is also kept while the RFID keyboard is selected.
        if (isFinishing && !RfidKeyboardService.isSelected(this)) {
            ReaderHub.disconnectAsync()
        }
    }
}
