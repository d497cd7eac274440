package com.miderix.api.cls;

import android.bluetooth.BluetoothDevice;

/**
 * A reader heard in a search: the device, its name and its signal strength.
 */
public class CommBlueDev
{
	private final BluetoothDevice device;
	private final int rssi;
	private final String name;

	public CommBlueDev(BluetoothDevice device, int rssi, String name)
	{
		this.device = device;
		this.rssi = rssi;
		this.name = name;
	}

	public CommBlueDev(BluetoothDevice device, int rssi)
	{
		this(device, rssi, device.getName());
	}

	public String getName()
	{
		return name;
	}

	public String getAddress()
	{
		return device.getAddress();
	}

	public int RssiValue()
	{
		return rssi;
	}
}
