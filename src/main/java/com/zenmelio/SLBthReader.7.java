package com.zenmelio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SLBthReader {

	private byte HeaderCode = -1;

	public enum SLBCmdCodeE {

		SLRMO_OP(0xaa),
		BOOTLOADER(0x09),
		WRITEFLASH(0x01),
		READFLASH(0x02),
		CarrytoProgram(0x04),
		CHECKFIRMWARE(0x08),
		BOOLOADORAPP(0x0c);

		int p_v;

		SLBCmdCodeE(int v) {
			this.p_v = v;
		}

		public int value() {
			return p_v;
		}

		/**
		 * Only 0xaa is mapped, and every other code returns null.
		 */
		public static SLBCmdCodeE valueOf(int value) {
			switch (value) {
			case 0xaa:
				return SLRMO_OP;
			}
			return null;
		}
	}

	public enum SLBSUBCmdCodeE {

		OEM_FORMAT(0xAA2A),
		OEM_WRITE(0xAA02),
		OEM_READ(0xAA03),
		QuicklyRead(0xAA48),
		QuicklyStop(0xAA49),
		KUNRUI_ChangeAreaPwd(0xAAE8),
		KUNRUI_ChangeAreaLock(0xAAE9),
		KUNRUI_ChangeAreaLockwithoutPwd(0xAAEA);

		int p_v;

		SLBSUBCmdCodeE(int v) {
			this.p_v = v;
		}

		public int value() {
			return p_v;
		}

		/**
		 * Only the three OEM codes are mapped.
		 */
		public static SLBSUBCmdCodeE valueOf(int value) {
			switch (value) {
			case 0xAA02:
				return OEM_WRITE;
			case 0xAA03:
				return OEM_READ;
			case 0xAA2A:
				return OEM_FORMAT;
			}
			return null;
		}
	}
	
	public enum ADDRESS
	{
	APP_SIGN(0x0400),//1024
	WORK_MODE(0x0401),//1025
	TIMEOUT(0x0402),//1026
	SELECT_OPTION(0x0403),//1027
	SELECT_ADDRESS(0x0404),//1028
	SELECT_LENGTH(0x0405),//1029
	SELECT_FILTER_DATA(0x0406),//1030
	RFU(0x040E),//1038
	XBUPDA(0x040F),//1039
	POWER(0x0410),//1040
	REGION(0x0411),//1041
	RFU2(0x0412),//1042
	FREQUENCY(0x0413),//1043
	HIGH_RSSI(0x0445),//1093
	SESSION(0x0446),//1094
	TARGET(0x0447),//1095
	SENDTIME(0x0448),//1096
	Q_VALUE(0x0449),//1097
	READ_BANK(0x044A),//1098
	READ_ADDRESS(0x044B),//1099
	READ_LENGTH(0x044C),//1100
	READ_PASSWORD(0x044D),//1101
	READ_MODE(0x0450),//1104
	BLUE_NAME(0x0500),//1280
	
	;
	int p_v;
	ADDRESS(int v)
	{
	this.p_v=v;
	}
	public int value()
	{
	return p_v;
	}

	public static ADDRESS valueOf(int value)
	{
	switch(value)
	{
	case 0x0400:
	return APP_SIGN;
	case 0x0401:
	return WORK_MODE;
	case 0x0402:
	return TIMEOUT;
	case 0x0403:
	return SELECT_OPTION;
	case 0x0404:
	return SELECT_ADDRESS;
	case 0x0405:
	return SELECT_LENGTH;
	case 0x0406:
	return SELECT_FILTER_DATA;	
	case 0x040E:
	return RFU;
	case 0x040F:
	return XBUPDA;
	case 0x0410:
	return POWER;
	case 0x0411:
	return REGION;
	case 0x0412:
	return RFU2;
	case 0x0413:
	return FREQUENCY;
	case 0x0445:
	return HIGH_RSSI;
	case 0x0446:
	return SESSION;
	case 0x0447:
	return TARGET;
	case 0x0448:
	return SENDTIME;	
	case 0x0449:
	return Q_VALUE;
	case 0x044A:
	return READ_BANK;
	case 0x044B:
	return READ_ADDRESS;
	case 0x044C:
	return READ_LENGTH;
	case 0x044D:
	return READ_PASSWORD;
	case 0x0450:
	return READ_MODE;
	case 0x0500:
	return BLUE_NAME;	
	}
	return null;
	}
	}

	public enum StatusE {

		OK(0x0000),
		LEN_ERR(0x0100),
		INVAILDCMD(0x0101),
		INVAILDPAM(0x0105),
		INVAILDBAUD(0x010A),
		INVAILDREGION(0x010B),
		CRC_ERR(0x0200),
		FLASH_ERR(0x0302),
		NOFOUND(0x0400),
		PRO_ERR(0x0402),
		USUALLY_ERR(0x040A), 
		LENGTH_ERR(0x040B),
		INVAILDKILLPWD(0x040C),
		GEN2OTHER_ERR(0x0420), 
		MEMORY_OVERRUN_BAD_PC(0x0423), 
		MEM_LOCKED(0x0424), 
		INSUFFICIENT_POWER(0x042B), 
		NON_SPECIFIC_ERR(0x042F), 
		UNKNOWN_ERR(0x0430), 
		INVALIED_FREQUENCY(0x0500), 
		TIMP_ERR(0x0504), 
		HIGH_RETURN_LOSS(0x0505), 
		UNKNOW_ERR(0x7F00),
		/**
		 * These failure codes equal the matching SLBSUBCmdCodeE values.
		 */
		OEM_FORMAT_FAILED(0xAA2A),
		OEM_WRITE_FAILED(0xAA02),  
		OEM_READ_FAILED(0xAA03), 
		TEST_FAILED(0xAA04), 
		GROSS_GAIN_FAILED(0xAA1B), 
		CMD_AA24_FAILED(0xAA24), 
		CMD_AA27_FAILED(0xAA27),
		CMD_AA2C_FAILED(0xAA2C), 
		MAC_WRITE_FAILED(0xAA2E), 
		MAC_READ_FAILED(0xAA2F), 
		MAC_TIMER_FAILED(0xff01),
		MAC_OEM_INIT_FAILED(0xff02),
		CMD_FF03_FAILED(0xff03),
		CMD_FF04_FAILED(0xff04),
		CMD_FF05_FAILED(0xff05),
		CMD_FF06_FAILED(0xff06),
		CMD_FF07_FAILED(0xff07),
		CMD_FF08_FAILED(0xff08),
		GPIO_SET_ERR(0xff09),
		QM100_INIT_FAILED(0xff0a),
		CMD_FF0B_FAILED(0xff0b),
		CMD_FF0C_FAILED(0xff0c),
		CMD_FF0D_FAILED(0xff0d),
		CMD_FF0E_FAILED(0xff0e);
		int value;

		StatusE(int c) {
			value = c;
		}

		public int value() {
			return value;
		}
		/**
		 * The map is filled on the first lookup. An unknown code returns null.
		 */
		static Map<Integer, StatusE> hash = new HashMap<Integer, StatusE>(); 
		private static void initEnumHash() {
			for (StatusE rse : values())
			{
				hash.put(rse.value(), rse);
			}
		}

		public static StatusE getEnumItem(int value) 
		{
			if(hash.size()==0)
				initEnumHash();
			return hash.get(value);
		}
	
	}

	public class SLBDataCmdReturn {

		private int headercode;
		private int status = -1;
		private int command;
		private int datalength;
		private byte[] data;
		private byte[] cmdcrc;

		public int HeaderCode() {
			return headercode;
		}

		public int Status() {
			return status;
		}

		public int Command() {
			return command;
		}

		public int DataLength() {
			return datalength;
		}

		public byte[] Data() {
			return data;
		}

		public Object GetValue() throws Exception {
			if (status != 0)
				return null;
			// Every branch reads through index 17, so a reply with a nonzero status or fewer than
			// 18 bytes yields null.
			if (data == null || data.length < 18)
				return null;
			// The register address sits in bytes 12 and 13, high byte first. An address with no
			// ADDRESS constant gives null, and the switch then throws NullPointerException.
			int address=(data[12]<<8)|data[13];
			ADDRESS AR = ADDRESS.valueOf(address);
			switch(AR)
			{
			case FREQUENCY:
			{
				List<Integer> li = new ArrayList<Integer>();
				// Reads up to 50 six-byte entries from offset 14. An entry counts only when its
				// first byte is 0xA5, and the next three bytes form the frequency, high byte
				// first. For example, A5 0D 3C 1C gives 0x0D3C1C = 867356.
				for(int i=1;i<=50 && (i-1) * 6 + 17 < data.length;i++){if((data[(i-1) * 6 + 14] & 0xff) == 0xA5){li.add((((data[(i-1) * 6 + 15] & 0xff) << 16) | (((data[(i-1) * 6 + 16] & 0xff) << 8)) | (data[(i-1) * 6 + 17] & 0xff)));}}
				Integer[] its = new Integer[li.size()];li.toArray(its);return its;
			}
			case SELECT_FILTER_DATA:
			{
				// Groups are six bytes from offset 14, and only the first four bytes of each are
				// kept. For example, a 30-byte reply gives 3 groups and 12 bytes.
				int count=(data.length-12)/6;
				List<Byte> lb = new ArrayList<Byte>();
				for(int i=1;i<=count;i++)
				{
				lb.add(data[(i - 1) * 6 + 14 + 0]);
	            lb.add(data[(i - 1) * 6 + 14 + 1]);
	            lb.add(data[(i - 1) * 6 + 14 + 2]);
	            lb.add(data[(i - 1) * 6 + 14 + 3]);
				}Byte[] by = new Byte[lb.size()];byte[] by2 = new byte[lb.size()];lb.toArray(by);
				for(int i=0;i<by2.length;i++){by2[i]=by[i];}
				return bytes_Hexstr(by2);
			}
			case Q_VALUE:
			{
				int re = (((data[14] << 24) | (data[15] << 16)) | (data[16] << 8)) | data[17];
				// A raw value of 0 maps to -1. Any other value keeps only its low byte.
				if (re == 0)
				{re = -1;}else{re = 0xff & re;}return re;
			}
			case TARGET:
			{
				int valuei = (((data[14] << 24) | (data[15] << 16)) | (data[16] << 8)) | data[17];
				// Bit 16 picks the pair (1/0 when set, 3/2 when clear), and bit 0 picks within the
				// pair.
				if ((0x10000 & valuei) != 0)
				{if ((valuei & 0x01) != 0){valuei = 1;}else{valuei = 0;}}
				else{if ((valuei & 0x01) != 0){valuei = 3;}else{valuei = 2;}}return valuei;
			}
		 	case BLUE_NAME:
			{
			// The name length is taken from bytes 16 and 17.
			int len = ((data[16]&0xff) << 8) | (data[17]&0xff);List<Byte> lb = new ArrayList<Byte>();
               for(int i=0;i<len;i++)
               {int idx=-1;
               // Characters come in four-byte runs at 20, 26, 32 and 38, skipping two bytes
               // between runs. For example, i=4 maps to index 26. At most 16 characters are taken,
               // and indexes past the end are dropped.
               if(i>=0&&i<4){idx=i+16+4;}
               else if(i>=4&&i<8){idx=i+16+6;}
               else if(i>=8&&i<12){idx=i+16+8;}
               else if(i>=12&&i<16){idx=i+16+10;}
               if(idx>=0&&idx<data.length){lb.add(data[idx]);}}
               Byte[] by = new Byte[lb.size()];byte[] by2 = new byte[lb.size()];lb.toArray(by);
				for(int i=0;i<by2.length;i++){by2[i]=by[i];}return by2;
			}
			// Bytes 14 to 17 are read high byte first.
			default :{return (((data[14] << 24) |(data[15] << 16)) | (data[16] << 8)) | (data[17] & 0xff);}
			}
		}

		/**
		 * Appends to any existing data in a new array. A null or empty argument leaves the
		 * contents unchanged.
		 */
		void AddData(byte[] adda) {
			List<Byte> lbs = new ArrayList<Byte>();
			if (data != null && data.length > 0) {
				for (int i = 0; i < data.length; i++) {
					lbs.add(data[i]);
				}
			}
			if (adda != null && adda.length > 0) {
				for (int i = 0; i < adda.length; i++) {
					lbs.add(adda[i]);
				}
			}
			data = new byte[lbs.size()];
			for (int i = 0; i < lbs.size(); i++) {
				data[i] = lbs.get(i);
			}
		}

		/**
		 * 解析命令返回：头码、长度、命令码、两字节状态码、数据、CRC
		 */
		public void GetData(byte[] cmddata) {
			// The frame must hold 5 leading bytes, the data and a 2-byte CRC. For example, a
			// length byte of 4 needs at least 11 bytes. The CRC is always taken from the last two
			// bytes, so any extra bytes before it are ignored.
			if (cmddata == null || cmddata.length < 7
					|| (cmddata[1] & 0xff) > cmddata.length - 7) {
				throw new IllegalArgumentException("response length mismatch");
			}
			cmdcrc = new byte[2];
			headercode = cmddata[0];
			datalength = cmddata[1] & 0xff;
			command = cmddata[2];
			status = (cmddata[3] << 8) | cmddata[4];
			data = new byte[datalength];
			System.arraycopy(cmddata, 5, data, 0, datalength);
			cmdcrc[0] = cmddata[cmddata.length - 2];
			cmdcrc[1] = cmddata[cmddata.length - 1];
		}

		/**
		 * 解析命令返回：头码、长度、命令码、一字节状态码、数据、CRC
		 */
		public void GetData_mt100(byte[] cmddata) {
			// This frame has a one-byte status, so the minimum size is 6 bytes: 4 leading bytes
			// plus the CRC.
			if (cmddata == null || cmddata.length < 6
					|| (cmddata[1] & 0xff) > cmddata.length - 6) {
				throw new IllegalArgumentException("response length mismatch");
			}
			cmdcrc = new byte[2];
			headercode = cmddata[0];
			datalength = cmddata[1] & 0xff;
			command = cmddata[2];
			status = (int) cmddata[3];
			data = new byte[datalength];
			System.arraycopy(cmddata, 4, data, 0, datalength);
			cmdcrc[0] = cmddata[cmddata.length - 2];
			cmdcrc[1] = cmddata[cmddata.length - 1];
		}
	}
	
	static class Message_bt {
		byte[] data;
		int writeIndex;
		int readIndex;	
		Message_bt()
		{
			this(256);
		}
		Message_bt(int size)
		{
			data = new byte[size];
			// Writes start at 2, leaving the first two bytes free ahead of the payload. Reads
			// start at 0.
			writeIndex = 2;
		}
		void setu8(int val) 
		{
			data[writeIndex++] = (byte)((val>>0) & 0xff);
		}

		/**
		 * Multi-byte values are written high byte first, and the get methods read them the same
		 * way.
		 */
		void setu16(int val)
		{
			data[writeIndex++] = (byte)((val>>8) & 0xff);
			data[writeIndex++] = (byte)((val>>0) & 0xff);
		}

		void setu32(int val)
		{
			data[writeIndex++] = (byte)((val>>24) & 0xff);
			data[writeIndex++] = (byte)((val>>16) & 0xff);
			data[writeIndex++] = (byte)((val>>8) & 0xff);
			data[writeIndex++] = (byte)((val>>0) & 0xff);
		}

		void setbytes(byte[] array)
		{
			if(array!=null)
			{
				setbytes(array, 0, array.length);
			}
		}
					
		void setbytes(byte[] array, int start, int length)
		{
			System.arraycopy(array, start, data, writeIndex, length);
			writeIndex+=length;
		}

		int getu8(){return getu8at(readIndex++);}
		int getu16(){
			int val = this.getu16at(this.readIndex);
			this.readIndex+=2;
			return val;
		}
		int getu24(){
			int val = this.getu24at(this.readIndex);
			this.readIndex+=3;
			return val;
		}
		int getu32(){int val = this.getu32at(this.readIndex);this.readIndex+=4;return val;}
		
		void getbytes(byte[] destination, int length)
		{
			System.arraycopy(this.data, this.readIndex, destination, 0, length);
			this.readIndex += length;
		}
		
				
		int getu8at(int offset){
			
			return (0xff&data[offset]);
		}
		
		int getu16at(int offset){
			
			return ((0xff&data[offset+0])<<8)|
					((0xff&data[offset+1])<<0);
		}
		int getu24at(int offset){//把3个字节按大端转成整型
			
			return ((0xff&data[offset   ])<<16)|
					((0xff&data[offset+1])<<8)|
					((0xff&data[offset+2])<<0);
		}
		int getu32at(int offset){
			
			return ((0xff&data[offset+0])<<24)|
					((0xff&data[offset+1])<<16)|
					((0xff&data[offset+2])<<8)|
					((0xff&data[offset+3])<<0);
		}
					
	}

	public class TAGINFO  implements Cloneable
	{
		public byte[] EmbededData;
		public short	EmbededDatalen;
		public byte	AntennaID;

		public TagProtocol protocol;
		public byte[] Res;
		public byte[] PC;
		public byte[] CRC;
		public short	Epclen;
		public byte[] EpcId;
		public int	TimeStamp;
		public int	Frequency;
		public int	ReadCnt;
		public int	RSSI;
		public int Phase;
		public TAGINFO()
		{
			EmbededData = new byte[128];
			Res = new byte[2];
			PC = new byte[2];
			CRC = new byte[2];
			EpcId = new byte[62];
		}
		
		@Override
		public Object clone()
		{
		    TAGINFO o = null;
		    try
		        {
		            // Object.clone copies the array references, so a clone shares its byte arrays
		            // with the original.
		            o = (TAGINFO)super.clone();
		        }
		        catch(CloneNotSupportedException e)
		        {
		        }
		        return o;
		    }
}

}
