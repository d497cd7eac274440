/*
 * Checks what Bluetooth use needs on this device: it picks the runtime permissions for the running
 * API level, tests that each one is granted, and reports whether a Bluetooth adapter exists and is
 * enabled.
 */
package com.mitazo.mubr01.demo

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

object BleRequirements {
    /**
     * From API 31 this returns the scan and connect permissions; below that, only fine location.
     */
    fun requiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= 31)
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    fun hasAllPermissions(ctx: Context): Boolean =
        requiredPermissions().all {
            ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
        }

    private fun adapter(ctx: Context): BluetoothAdapter? {
        val bm = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return bm?.adapter
    }

    fun isBluetoothOn(ctx: Context): Boolean {
        val a = adapter(ctx)
        // A missing Bluetooth service or adapter counts as off.
        return a != null && a.isEnabled
    }
}
