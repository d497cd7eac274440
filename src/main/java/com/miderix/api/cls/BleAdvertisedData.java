package com.miderix.api.cls;

public class BleAdvertisedData
{
	private final String name;

	public BleAdvertisedData(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
