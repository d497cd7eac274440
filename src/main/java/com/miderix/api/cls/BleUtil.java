package com.miderix.api.cls;

import java.nio.charset.StandardCharsets;

public class BleUtil
{
	/**
	 * Walks the advertisement's length-type-value records. The complete local name (0x09) wins over
	 * the shortened one (0x08); without either the name is null.
	 */
	public static BleAdvertisedData parseAdertisedData(byte[] scanRecord)
	{
		String name = null;
		int pos = 0;
		while (scanRecord != null && pos + 1 < scanRecord.length)
		{
			int len = scanRecord[pos] & 0xff;
			if (len == 0 || pos + 1 + len > scanRecord.length)
				break;
			int type = scanRecord[pos + 1] & 0xff;
			if (type == 0x09 || (type == 0x08 && name == null))
			{
				name = new String(scanRecord, pos + 2, len - 1, StandardCharsets.UTF_8);
				if (type == 0x09)
					break;
			}
			pos += len + 1;
		}
		return new BleAdvertisedData(name);
	}
}
