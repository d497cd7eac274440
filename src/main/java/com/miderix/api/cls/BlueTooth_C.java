package com.miderix.api.cls;

import android.bluetooth.BluetoothAdapter;

/**
 * The classic (SPP) link, chosen by link type 2. It is not offered: every operation answers -1,
 * the failure value of the int-returning link calls.
 */
public class BlueTooth_C
{
	public BlueTooth_C(BluetoothAdapter adapter)
	{
	}

	public int ConnectBth(String address)
	{
		return -1;
	}

	public int DisconnectBth()
	{
		return -1;
	}

	public int SendData(byte[] data, int offset, int length)
	{
		return -1;
	}

	public int RevdBth(byte[] data, int offset, int length)
	{
		return -1;
	}

	public int CleaarBth()
	{
		return -1;
	}
}
