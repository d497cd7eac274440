package com.zenmelio;

import java.util.EnumMap;
import java.util.Map;

/**
 * The module's serial protocol: request FF len op data crc16, reply FF len op status16 data crc16.
 */
public class SerialReader
{
	/**
	 * Region codes of the REGION register, the same table SLBthReader.GetValue decodes.
	 */
	public static Map<Reader.Region, Integer> regionToCodeMap = new EnumMap<Reader.Region, Integer>(Reader.Region.class);

	static
	{
		regionToCodeMap.put(Reader.Region.NA, 0x01);
		regionToCodeMap.put(Reader.Region.KR, 0x03);
		regionToCodeMap.put(Reader.Region.IN, 0x04);
		regionToCodeMap.put(Reader.Region.PRC, 0x06);
		regionToCodeMap.put(Reader.Region.EU3, 0x08);
		regionToCodeMap.put(Reader.Region.PRC2, 0x0A);
	}

	/**
	 * A receive buffer: bytes arrive at writeIndex and are parsed from readIndex. With
	 * ErrisAllowdata_v set, bad frames are skipped until more than errallow of them were met.
	 */
	public static class Message
	{
		public byte[] data;
		public int readIndex;
		public int writeIndex;
		public boolean ErrisAllowdata_v;
		public int errallow;
		public int errcount;
		public long start;
		public long timeout;

		public Message(int size)
		{
			data = new byte[size];
		}

		public boolean ErrisOverAllow()
		{
			return ++errcount > errallow;
		}

		public int getu16at(int offset)
		{
			return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
		}
	}
}
