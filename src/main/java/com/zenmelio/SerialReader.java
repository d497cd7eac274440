package com.zenmelio;

import com.communication.inf.CommunicationException;
import com.norrilin.OpFailedException;
import com.norrilin.Region;
import com.norrilin.TagReadData;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The module's serial protocol: request FF len op data crc16, reply FF len op status16 data crc16,
 * built and parsed by SLBthReader. Multi-byte values are big-endian, powers in centi-dBm.
 */
public class SerialReader
{
	/** Opcodes of the module. 0xAA is the board's, 0x01-0x0C its bootloader's, 0x2F is left free. */
	public static final int OP_VERSION = 0x10;
	public static final int OP_TEMPERATURE = 0x11;
	public static final int OP_PROTOCOLS = 0x12;
	public static final int OP_GET_POWER = 0x20;
	public static final int OP_SET_READ_POWER = 0x21;
	public static final int OP_SET_WRITE_POWER = 0x22;
	public static final int OP_POWER_RANGE = 0x23;
	public static final int OP_GET_REGION = 0x24;
	public static final int OP_SET_REGION = 0x25;
	public static final int OP_REGIONS = 0x26;
	public static final int OP_GET_GEN2 = 0x27;
	public static final int OP_SET_GEN2 = 0x28;
	public static final int OP_INVENTORY = 0x30;
	public static final int OP_FETCH_TAGS = 0x31;
	public static final int OP_READ_MEM = 0x32;
	public static final int OP_WRITE_MEM = 0x33;
	public static final int OP_LOCK = 0x34;
	public static final int OP_KILL = 0x35;

	/** Gen2 parameters of OP_GET_GEN2/OP_SET_GEN2, one value byte each. */
	public static final int GEN2_SESSION = 0;
	public static final int GEN2_TARGET = 1;
	public static final int GEN2_Q_MODE = 2;
	public static final int GEN2_Q_VALUE = 3;

	/** The filter block's bank byte when no filter is given. */
	public static final int NO_FILTER = 0xFF;

	/**
	 * Region codes of the REGION register, the same table SLBthReader.GetValue decodes.
	 */
	public static Map<Reader.Region, Integer> regionToCodeMap = new EnumMap<Reader.Region, Integer>(Reader.Region.class);

	/** The module's region codes: the REGION register's, and one for each other region. */
	static final Map<Region.RegionE, Integer> regionCodes = new EnumMap<Region.RegionE, Integer>(Region.RegionE.class);

	static
	{
		regionToCodeMap.put(Reader.Region.NA, 0x01);
		regionToCodeMap.put(Reader.Region.KR, 0x03);
		regionToCodeMap.put(Reader.Region.IN, 0x04);
		regionToCodeMap.put(Reader.Region.PRC, 0x06);
		regionToCodeMap.put(Reader.Region.EU3, 0x08);
		regionToCodeMap.put(Reader.Region.PRC2, 0x0A);
		regionCodes.put(Region.RegionE.NA, regionToCodeMap.get(Reader.Region.NA));
		regionCodes.put(Region.RegionE.Europe1, 0x02);
		regionCodes.put(Region.RegionE.Korea, regionToCodeMap.get(Reader.Region.KR));
		regionCodes.put(Region.RegionE.IN, regionToCodeMap.get(Reader.Region.IN));
		regionCodes.put(Region.RegionE.Unknown, 0x05);
		regionCodes.put(Region.RegionE.China, regionToCodeMap.get(Reader.Region.PRC));
		regionCodes.put(Region.RegionE.Europe3, regionToCodeMap.get(Reader.Region.EU3));
		regionCodes.put(Region.RegionE.China2, regionToCodeMap.get(Reader.Region.PRC2));
		regionCodes.put(Region.RegionE.OPEN, 0xFF);
	}

	public static int RegionCode(Region.RegionE region)
	{
		return regionCodes.get(region);
	}

	public static Region.RegionE RegionOf(int code)
	{
		for (Map.Entry<Region.RegionE, Integer> e : regionCodes.entrySet())
			if (e.getValue() == code)
				return e.getKey();
		return Region.RegionE.Unknown;
	}

	/** What OP_VERSION reports: board and module as HardWareDetector's type ordinals, two texts. */
	public static class Version
	{
		public int board;
		public int module;
		public String software;
		public String hardware;
	}

	private final SLBthReader slb;

	public SerialReader(SLBthReader slb)
	{
		this.slb = slb;
	}

	/** Sends op with the bytes put in q and returns the reply's data. */
	private ByteBuffer call(int op, ByteBuffer q) throws com.norrilin.ReaderException
	{
		Byte[] data = new Byte[q.position()];
		for (int i = 0; i < data.length; i++)
			data[i] = q.get(i);
		SLBthReader.DataCmdReturn_inf reply = new SLBthReader.DataCmdReturn_inf()
		{
			byte[] d;

			public void GetData(byte[] m) { d = Arrays.copyOfRange(m, 5, 5 + (m[1] & 0xff)); }

			public Object GetValue() { return d; }
		};
		try
		{
			slb.OptoBth_Comm(reply, slb.Build_CustomCmds(op, data));
		}
		catch (ReaderCodeException e)
		{
			SLBthReader.StatusE s = SLBthReader.StatusE.getEnumItem(e.code);
			throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, e.code,
					s == null ? e.getMessage() : e.getMessage() + " " + s);
		}
		catch (ReaderException e)
		{
			throw new CommunicationException(com.norrilin.ReaderException.ERROR.PORT_OP_EORROR, e.getMessage());
		}
		return ByteBuffer.wrap((byte[]) reply.GetValue());
	}

	private ByteBuffer call(int op) throws com.norrilin.ReaderException
	{
		return call(op, ByteBuffer.allocate(0));
	}

	private static ByteBuffer request()
	{
		return ByteBuffer.allocate(255);
	}

	private static String text(ByteBuffer r)
	{
		byte[] s = new byte[r.get() & 0xff];
		r.get(s);
		return new String(s, StandardCharsets.US_ASCII);
	}

	public Version GetVersion() throws com.norrilin.ReaderException
	{
		ByteBuffer r = call(OP_VERSION);
		Version v = new Version();
		v.board = r.get() & 0xff;
		v.module = r.get() & 0xff;
		v.software = text(r);
		v.hardware = text(r);
		return v;
	}

	/** The module's temperature in °C. */
	public int GetTemperature() throws com.norrilin.ReaderException
	{
		return call(OP_TEMPERATURE).get();
	}

	public com.norrilin.TagProtocol[] GetProtocols() throws com.norrilin.ReaderException
	{
		ByteBuffer r = call(OP_PROTOCOLS);
		com.norrilin.TagProtocol[] p = new com.norrilin.TagProtocol[r.remaining()];
		for (int i = 0; i < p.length; i++)
			p[i] = com.norrilin.TagProtocol.values()[r.get()];
		return p;
	}

	/** One {port, read power, write power} per antenna port. */
	public int[][] GetPortPower() throws com.norrilin.ReaderException
	{
		ByteBuffer r = call(OP_GET_POWER);
		int[][] p = new int[r.remaining() / 5][];
		for (int i = 0; i < p.length; i++)
			p[i] = new int[] { r.get() & 0xff, r.getShort(), r.getShort() };
		return p;
	}

	/** portPower holds {port, power} pairs, as Reader.uniformPortPower gives them. */
	public void SetReadPower(int[][] portPower) throws com.norrilin.ReaderException
	{
		setPower(OP_SET_READ_POWER, portPower);
	}

	public void SetWritePower(int[][] portPower) throws com.norrilin.ReaderException
	{
		setPower(OP_SET_WRITE_POWER, portPower);
	}

	private void setPower(int op, int[][] portPower) throws com.norrilin.ReaderException
	{
		ByteBuffer q = request();
		for (int[] p : portPower)
			q.put((byte) p[0]).putShort((short) p[1]);
		call(op, q);
	}

	/** {min, max} of the read and write powers. */
	public int[] GetPowerRange() throws com.norrilin.ReaderException
	{
		ByteBuffer r = call(OP_POWER_RANGE);
		return new int[] { r.getShort(), r.getShort() };
	}

	public Region.RegionE GetRegion() throws com.norrilin.ReaderException
	{
		return RegionOf(call(OP_GET_REGION).get() & 0xff);
	}

	public void SetRegion(Region.RegionE region) throws com.norrilin.ReaderException
	{
		call(OP_SET_REGION, request().put((byte) RegionCode(region)));
	}

	public Region.RegionE[] GetRegions() throws com.norrilin.ReaderException
	{
		ByteBuffer r = call(OP_REGIONS);
		Region.RegionE[] regions = new Region.RegionE[r.remaining()];
		for (int i = 0; i < regions.length; i++)
			regions[i] = RegionOf(r.get() & 0xff);
		return regions;
	}

	/** param is one of GEN2_*; session and target are their Gen2 enum ordinals, Q mode 0 dynamic, 1 static. */
	public int GetGen2(int param) throws com.norrilin.ReaderException
	{
		ByteBuffer r = call(OP_GET_GEN2, request().put((byte) param));
		r.get();
		return r.get() & 0xff;
	}

	public void SetGen2(int param, int value) throws com.norrilin.ReaderException
	{
		call(OP_SET_GEN2, request().put((byte) param).put((byte) value));
	}

	/** One inventory round of milliseconds on the given antennas. */
	public TagReadData[] Read(int milliseconds, int[] ants) throws com.norrilin.ReaderException
	{
		ByteBuffer q = request().putShort((short) milliseconds).put((byte) ants.length);
		for (int a : ants)
			q.put((byte) a);
		int count = call(OP_INVENTORY, q).getShort() & 0xffff;
		List<TagReadData> tags = new ArrayList<TagReadData>();
		Date now = new Date();
		while (tags.size() < count)
		{
			ByteBuffer r = call(OP_FETCH_TAGS);
			int n = r.get() & 0xff;
			if (n == 0)
				break;
			for (; n > 0; n--)
			{
				int reads = r.getShort() & 0xffff;
				int rssi = r.get();
				int ant = r.get() & 0xff;
				int freq = ((r.get() & 0xff) << 16) | (r.getShort() & 0xffff);
				byte[] pc = new byte[2];
				r.get(pc);
				byte[] epc = new byte[r.get() & 0xff];
				r.get(epc);
				byte[] crc = new byte[2];
				r.get(crc);
				tags.add(new TagReadData(epc, crc, pc, ant, reads, rssi, freq, now, 0));
			}
		}
		return tags.toArray(new TagReadData[0]);
	}

	/** The antenna, then the filter block: bank (NO_FILTER alone when none), invert, bit pointer, bit length, mask. */
	private static ByteBuffer target(int ant, com.norrilin.TagFilter filter)
	{
		ByteBuffer q = request().put((byte) ant);
		if (filter == null)
			return q.put((byte) NO_FILTER);
		com.norrilin.Gen2.Gen2TagFilter f = (com.norrilin.Gen2.Gen2TagFilter) filter;
		return q.put((byte) ((com.norrilin.Gen2.MemBankE) f.GetAttribe()).ordinal()).put((byte) (f.invert ? 1 : 0))
				.putInt(f.Filteraddress()).putShort((short) f.Filterlength())
				.put(f.FilterData(), 0, (f.Filterlength() + 7) / 8);
	}

	/** bank is the Gen2 bank number, address and count in words. */
	public short[] ReadTagMemWords(int ant, com.norrilin.TagFilter filter, int password, int bank, int address,
			int count) throws com.norrilin.ReaderException
	{
		ByteBuffer r = call(OP_READ_MEM, target(ant, filter).putInt(password).put((byte) bank)
				.putShort((short) address).put((byte) count));
		short[] words = new short[r.remaining() / 2];
		r.asShortBuffer().get(words);
		return words;
	}

	public void WriteTagMemWords(int ant, com.norrilin.TagFilter filter, int password, int bank, int address,
			short[] data) throws com.norrilin.ReaderException
	{
		ByteBuffer q = target(ant, filter).putInt(password).put((byte) bank).putShort((short) address);
		for (short w : data)
			q.putShort(w);
		call(OP_WRITE_MEM, q);
	}

	/** mask and action are the 10-bit fields of the Gen2 Lock command. */
	public void LockTag(int ant, com.norrilin.TagFilter filter, int password, int mask, int action)
			throws com.norrilin.ReaderException
	{
		call(OP_LOCK, target(ant, filter).putInt(password).putShort((short) mask).putShort((short) action));
	}

	public void KillTag(int ant, com.norrilin.TagFilter filter, int killPassword) throws com.norrilin.ReaderException
	{
		call(OP_KILL, target(ant, filter).putInt(killPassword));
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
