/* Stand-in for the MUBR01 device (not part of the app): Robolectric's Bluetooth adapter with the simulated reader in range. */
package com.mitazo.mubr01.stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** LE scans hear the stand-in; its BluetoothDevice connects to it. */
@Implements(BluetoothAdapter.class)
public class ShadowMubr01Adapter extends ShadowBluetoothAdapter
{
    @Implementation
    protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback)
    {
        boolean started = super.startLeScan(serviceUuids, callback);
        if (started)
            Mubr01.get().scan(callback, true);
        return started;
    }

    @Implementation
    protected void stopLeScan(BluetoothAdapter.LeScanCallback callback)
    {
        super.stopLeScan(callback);
        Mubr01.get().scan(callback, false);
    }

    @Implementation
    protected synchronized BluetoothDevice getRemoteDevice(String address)
    {
        BluetoothDevice device = super.getRemoteDevice(address);
        if (Mubr01.MAC.equals(address))
            Mubr01.get().bind(device);
        return device;
    }
}
