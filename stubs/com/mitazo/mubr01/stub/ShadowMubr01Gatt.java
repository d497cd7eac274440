/* Stand-in for the MUBR01 device (not part of the app): Robolectric's GATT client, whose writes reach the simulated reader. */
package com.mitazo.mubr01.stub;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** Characteristic writes on the stand-in's link go to it, once Robolectric has completed them. */
@Implements(BluetoothGatt.class)
public class ShadowMubr01Gatt extends ShadowBluetoothGatt
{
    @Override
    public boolean writeIncomingCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        byte[] value = characteristic.getValue();
        boolean written = super.writeIncomingCharacteristic(characteristic);
        if (written)
            Mubr01.get().written(this, value);
        return written;
    }
}
