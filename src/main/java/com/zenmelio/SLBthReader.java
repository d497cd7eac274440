package com.zenmelio;

import com.communication.inf.Communication;
import com.communication.inf.CommunicationException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SLBthReader
{


    private static final int MAXEMBDATALEN = 128;

    private static final int MAXEPCBYTESCNT = 62;

    private static int[] crcTable = new int[]
	{   
            0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50A5, 0x60C6, 0x70E7, 
            0x8108, 0x9129, 0xA14A, 0xB16B, 0xC18C, 0xD1AD, 0xE1CE, 0xF1EF 
	};
    boolean m_IsAsyncReading = false;
    private byte HeaderCode = -1;
    private final byte Subendcode = -69;
    private Map<ADDRESS, String> ParamList = new HashMap<ADDRESS, String>();

    private final int maxregister;
    int oncemore;
    int interval;
    int opbytecount;

    private final byte Cmd_A = -86;
    private final short Cmd_B = -21952; //0xAA40
    private final byte Subcmd_get = 0x00;
    private final byte Subcmd_set = 0x01;

    private final int defval = -1515890086;

    public Communication comm;

    /**
     * comm stays null here and must be assigned before any message is read.
     */
    public SLBthReader()
    {
        maxregister= 10;
        this.oncemore=64;
        this.interval=220;
        this.opbytecount=128;
    }

    public SLBthReader(Communication ccomm)
    {
        maxregister= 10;
        this.oncemore=64;
        this.interval=220;
        this.opbytecount=128;

        comm=ccomm;
    }

    /**
     * Summing signed bytes gives the same low byte as an unsigned sum. 0x80 plus 0x81 is -255 here
     * and 0x101 unsigned, and both end in 0x01. A null element throws on unboxing.
     */
    private Byte GetSubcrc(Byte[] data)
    {
        int temp=0;
        for(int i=0;i<data.length;i++)
        {
            temp+=data[i];
        }
       return ((Byte) ((byte) ((byte)(temp & 0x000000FF))));
    }

    /**
     * Seeds with 0xFFFF and covers bytes 1 and 2. When byte 1 is non-zero it also covers bytes 3
     * to length-3. Byte 0 and the two trailing CRC slots are never included. The result is high
     * byte first.
     */
    private byte[] calcCRC(byte[] command)
    {
        short tempcalcCRC1 = calcCRC8((short) -1, command[1]);
        tempcalcCRC1 = calcCRC8(tempcalcCRC1, command[2]);

        byte[] CRC = new byte[2];
        if (command[1] != 0)
        {
            for (int i = 0; i < command.length - 5; i++)
            {
                tempcalcCRC1 = calcCRC8(tempcalcCRC1, command[i + 3]);
            }
        }
        CRC[0] = (byte)((0x0000FF00& tempcalcCRC1) >>8);
        CRC[1] =(byte)(0x000000FF& tempcalcCRC1);
        return CRC;
    }

    /**
     * Like calcCRC but unconditional, and it runs to the last byte, so every byte except index 0
     * is covered.
     */
    private byte[] calcReturnCRC(byte[] command)
    {
        short tempcalcCRC1 = calcCRC8((short) -1, command[1]);
        tempcalcCRC1 = calcCRC8(tempcalcCRC1, command[2]);

        byte[] CRC = new byte[2];
        for (int i = 0; i < command.length - 3; i++)
        {
            tempcalcCRC1 = calcCRC8(tempcalcCRC1, command[i + 3]);
        }

        CRC[0] = (byte)((0xFF00 & tempcalcCRC1) >>8);
        CRC[1] = (byte)(0x00FF & tempcalcCRC1);
        return CRC;
    }

    private short calcCRC8(short beginner, byte ch)
    {

        byte[] tempByteArray = new byte[16];
        byte element80=-128;//1000 0000
        boolean [] forxorFlag=new boolean[16];

        // Each pass handles one bit of ch, most significant first. The register shifts left, the
        // data bit enters bit 0, and 0x1021 is XORed in when the bit shifted out was set.
        for (int i = 0; i < 8; i++)
        {
            tempByteArray[0] =(byte)( (0xFF00 & beginner) >>8);
            tempByteArray[1] =(byte)( 0x00FF & beginner);

            for (int k = 0; k < 8; k++)
            {
                if ((((tempByteArray[0]>>k)& 0x01)&0xFF) == 1)
                {
                    forxorFlag[k] = true;
                }
                else
                {
                    forxorFlag[k] = false;
                }
            }

            for (int k = 8; k < 16; k++)
            {
                if ((((tempByteArray[1]>>(k - 8))& 0x01)&0xFF) == 1)
                {
                    forxorFlag[k] = true;
                }
                else
                {
                    forxorFlag[k] = false;
                }
            }

            // After this swap forxorFlag[0] holds bit 15 of the register, the bit about to leave
            // on the shift. The swapped low-byte flags never reach the result.
            for (int k = 0; k < 4; k++)
            {
                boolean tempb = forxorFlag[k];
                forxorFlag[k] = forxorFlag[7 - k];
                forxorFlag[7 - k] = tempb;
            }

            for (int k = 8; k < 12; k++)
            {
                boolean tempb = forxorFlag[k];
                forxorFlag[k] = forxorFlag[23 - k];
                forxorFlag[23 - k] = tempb;
            }

            byte xorFlag = (byte)(forxorFlag[0] ? 0x01 : 0x00);

            beginner =(short)( beginner << 1);

            byte chAndelement80=(byte)(ch & element80);
            if (chAndelement80 != 0)
            {
                beginner=(short)(beginner+1);
            }

            if (xorFlag != 0)
                beginner ^= 0x1021;

            // The 0x7F mask stops sign extension of the negative byte, so the mask walks 0x80,
            // 0x40, …, 0x01.
            element80 = (byte)((element80 >> 1)& 0X7F);
        }
        return (beginner);
    }

    private Byte[] getMTbytes()
    {
        Byte b=77;
        Byte b1=111;
        Byte b2=100;
        Byte b3=117;
        Byte b4=108;
        Byte b5=101;
        Byte[] bd= { b, b1, b2, b3, b4, b5, 116,b5,99,104};
        return bd;
    }

    /**
     * CRC-16 seeded with 0xFFFF that feeds each byte as two 4-bit nibbles, high nibble first,
     * looking up the table by the register's top four bits. Only the low 16 bits are kept, and
     * callers compare the high and low bytes separately.
     */
    private static short calcCrc(byte[] message, int offset, int length)
    {
        int crc = 0xffff;
        for (int i = offset; i<offset+length; i++)
        {
            crc = (((0xffff & ((crc<<4)|(0x0f&(message[i]>>4))))) ^ crcTable[crc>>12]) &0xffff;
            crc = (((0xffff & ((crc<<4)|(0x0f&(message[i]>>0))))) ^ crcTable[crc>>12 ]) &0xffff;
        }
        return ((short)crc);
    }

    //convert the bytes stored in the network byte order to its most significant int value
    private short ReverseToShort(byte[] data)throws Exception
    {
        if (data.length != 2)
            throw new Exception("ReverseToShort");

        return (short)(((data[0]&0x00FF) << 8) | data[1]&0x00FF);
    }
    //convert the bytes stored in the network byte order to its most significant int value
    private int ReverseToInt(byte[] data) throws Exception
    {
        // Accepts 1 to 4 bytes, big-endian. {0x01,0x02,0x03} gives 0x010203. Four bytes with the
        // top bit set give a negative int.
        if ( data.length > 4 || data.length<1)
            throw new Exception("ReverseToInt");

        int rval = 0;
        for (int i = 0; i < data.length; i++)
        {
            rval |= (data[i]&0x00FF) << (((data.length - 1) - i) * 8);
        }

        return rval;
    }

    //convert the bytes stored in the network byte order to its most significant int value
    private int BytesToInt(byte[] data) throws Exception
    {
        if (data.length != 4)
            throw new Exception("BytesToInt");
        return ((data[0]& 0x00FF) << 24 | (data[1]&0x00FF) << 16 | (data[2]& 0x00FF) << 8 | (data[3]& 0x00FF));
    }

    /**
     * Needs offset+4 to be no more than the array length.
     */
    private int BytesToInt(byte[] data,int offset) throws Exception
    {
        if (data.length < offset+4)
            throw new Exception("BytesToInt");

        return ((data[offset]& 0x00FF) << 24 | (data[offset+1]&0x00FF) << 16 | (data[offset+2]& 0x00FF) << 8 | (data[offset+3]& 0x00FF));
    }

    /**
     * Every element must be a non-null Byte, or unboxing or the cast throws.
     */
    public static byte[] CollectionTobyteArray(List l)
    {
        Byte b1;
        Iterator itor = l.iterator();
        int i = 0;
        byte[] backdata = new byte[l.size()];
        while (itor.hasNext())
        {
            b1 =(Byte) itor.next();
            backdata[i] = b1;
            i++;
        }

        return backdata;
    }

    public final byte[] hexstr_Bytes(String hexStr) throws Exception{

        // An odd-length string drops its last character, and any pair that fails to parse raises
        // "Data Format error".
        byte[] baKeyword = new byte[hexStr.length()/2];
        int i = 0;
        while( i < baKeyword.length )
        {
            int start= i*2;
            int end=i*2+2;
            try
            {
                baKeyword[i] =(byte)( 0xff & Integer.parseInt(   hexStr.substring(start, end),16));
                i++;
            }
            catch (Exception e)
            {
                throw new Exception("Data Format error");
            }
        }
        return baKeyword;
    }

    /**
     * Two uppercase hex digits per byte, zero-padded. An empty array gives "".
     */
    public final String bytes_Hexstr(byte[] bArray)
    {
        StringBuffer sb = new StringBuffer(bArray.length);
        String sTemp;
        for (int i=0; i<bArray.length; i++)
        {
            sTemp = Integer.toHexString(0xFF & bArray[i]);
            if (sTemp.length() < 2)
                sb.append(0);
            sb.append(sTemp.toUpperCase());
        }
        return sb.toString();
    }

    public final String bytes_Hexstr(byte[] bArray, int st,int len )
    {
        // Returns "" only when len exceeds the array length.
        if(len>bArray.length)
            return "";
        StringBuffer sb = new StringBuffer(len);
        String sTemp;
        for (int i=st; i<st+len; i++)
        {
            sTemp = Integer.toHexString(0xFF & bArray[i]);
            if (sTemp.length() < 2)
                sb.append(0);
            sb.append(sTemp.toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Big-endian, so 0x01020304 becomes {1,2,3,4}.
     */
    private byte[] IntToByteArray(int i)
    {
        byte[] result = new byte[4];
        result[0] = (byte)((i >> 24)&0xFF);
        result[1] = (byte)((i >> 16)&0xFF);
        result[2] = (byte)((i >> 8)&0xFF);
        result[3] = (byte)(i & 0xFF);
        return result;
    }

    /**
     * Each map entry becomes one or more 6-byte records: a big-endian 2-byte address, then a
     * 4-byte value. Entries come out in HashMap order, not insertion order. An empty map yields an
     * empty list.
     */
    private List<Byte[]> GetParamlistWriteBytes() throws Exception
    {
        List<Byte[]> Lbarr =new ArrayList<Byte[]>();
        List<Byte> lb = new ArrayList<Byte>();

        if (ParamList.size() > 0)
        {
            Set<Map.Entry<ADDRESS, String>> sas = ParamList.entrySet();
            Iterator<Map.Entry<ADDRESS, String>> ias = sas.iterator();
            while (ias.hasNext())
            {
                Map.Entry<ADDRESS,String> h = ias.next();
                ADDRESS AR = h.getKey();
                String valuestr = ParamList.get(AR);

                lb.add((byte) ((AR.value() & 0xFF00) >> 8));//参数地址
                lb.add((byte) (AR.value() & 0x00FF));//参数地址

                switch (AR)
                {
                    case APP_SIGN:
                    case WORK_MODE:
                    case TIMEOUT:
                    case SELECT_OPTION:
                    case SELECT_ADDRESS:
                    case SELECT_LENGTH:
                    case POWER:
                    case REGION:
                    case HIGH_RSSI:
                    case SESSION:
                    case SENDTIME:
                    case READ_BANK:
                    case READ_ADDRESS:
                    case READ_LENGTH:
                    case READ_PASSWORD:
                    case READ_MODE:
                    case XBUPDA:
                    case RFU:
                    {
                        int valuei = Integer.parseInt(valuestr);
                        byte[] timebyte = IntToByteArray(valuei);
                        for (int i = 0; i < timebyte.length; i++)
                        {
                            lb.add((byte)timebyte[i]);
                        }
                        break;
                    }
                    case FREQUENCY:
                    {
                        String spi = " ";
                        // Channels are comma-separated if any comma is present, otherwise
                        // space-separated. A non-numeric item throws NumberFormatException.
                        if (valuestr.contains(","))
                        {
                            spi = ",";
                        }
                        String[] temp = valuestr.split(spi);
                        int valuei = Integer.parseInt(temp[0]);
                        byte[] timebyte = IntToByteArray(valuei);
                        timebyte[0] = -91;

                        for (int i = 0; i < timebyte.length; i++)
                        {
                            lb.add((byte)timebyte[i]);
                        }

                        // Always writes 50 registers, address+0 to address+49. For
                        // "915250,915750", registers 0 and 1 carry the values with their top byte
                        // set to 0xA5, and 2 to 49 are written as 0 without the marker.
                        for (int i = 1; i < 50; i++)
                        {
                            lb.add((byte) (((AR.value() + i) & 0xFF00) >> 8));//参数地址
                            lb.add((byte)((byte)((AR.value() + i) & 0xFF) ));//参数地址

                            int nextValue = 0;
                            if (i < temp.length)
                            {
                                nextValue = Integer.parseInt(temp[i]);
                            }

                            byte[] nextBytes = IntToByteArray(nextValue);

                            // only channels that are set get the marker byte
                            if (nextValue != 0)
                            {
                                nextBytes[0] = -91;
                            }

                            for (int j = 0; j < nextBytes.length; j++)
                            {
                                lb.add((byte)nextBytes[j]);
                            }
                        }
                        break;
                    }

                    case Q_VALUE:
                    {
                        int valuei = Integer.parseInt(valuestr);
                        // -1 sends 0. Any other value gets bit 16 set, so 4 becomes 0x00010004.
                        if (valuei == -1)
                        {
                            valuei = 0;
                        }
                        else
                        {
                            valuei = 0x00010000|valuei;
                        }
                        byte[] timebyte = IntToByteArray(valuei);
                        for (int i = 0; i < timebyte.length; i++)
                        {
                            lb.add((byte)timebyte[i]);
                        }
                        break;
                    }

                    case TARGET:
                    {
                        int valuei = Integer.parseInt(valuestr);
                        // Maps 0 to 0x10000, 1 to 0x10001, 2 to 0 and 3 to 1. Any other number is
                        // sent unchanged.
                        if (valuei == 0)
                        {
                            valuei = 65536;
                        }
                        else if (valuei == 1)
                        {
                            valuei = 65537;
                        }
                        else if (valuei == 2)
                        {
                            valuei = 0;
                        }
                        else if (valuei == 3)
                        {
                            valuei = 1;
                        }
                        byte[] timebyte = IntToByteArray(valuei);
                        for (int i = 0; i < timebyte.length; i++)
                        {
                            lb.add((byte)timebyte[i]);
                        }
                        break;
                    }

                    case SELECT_FILTER_DATA:
                    {
                        // Right-pads with '0' to a multiple of 8 hex digits, one 4-byte register
                        // each. "ABC" becomes "ABC00000", giving one register.
                        if (valuestr.length() % 8 != 0)
                        {
                            int l = 8 - valuestr.length() % 8;
                            for (int i = 0; i < l; i++)
                            {
                                valuestr += "0";
                            }
                        }
                        byte[] tempbyte = hexstr_Bytes(valuestr);
                        for (int i = 0; i < tempbyte.length / 4; i++)
                        {
                            // The first word follows the address already added before the switch.
                            if (i != 0)
                            {
                                lb.add((byte) (((AR.value() + 1) & 0xFF00) >> 8));//参数地址
                                lb.add((byte) ((byte) (AR.value() + 1) & 0xFF)) ;
                            }
                            lb.add((byte)tempbyte[i * 4]);
                            lb.add((byte)tempbyte[i * 4 + 1]);
                            lb.add((byte)tempbyte[i * 4 + 2]);
                            lb.add((byte)tempbyte[i * 4 + 3]);
                        }
                        break;
                    }

                    case BLUE_NAME:
                    {
                        // The top two bytes are 0xA5A5 and the low two hold the full length before
                        // truncation. "ABCDEF" gives 0xA5A50006.
                        int valuei = 0xA5A50000 | valuestr.length();
                        byte[] timebyte = IntToByteArray(valuei);
                        for (int i = 0; i < timebyte.length; i++)
                        {
                            lb.add((byte)timebyte[i]);
                        }

                        if (valuestr.length() > 16)
                        {
                            valuestr = valuestr.substring(0, 16);
                        }

                        // Pads to a multiple of 4 by repeating the name's own leading characters,
                        // so "ABCDEF" is sent as "ABCDEFAB" in two registers at address+1 and
                        // address+2.
                        if (valuestr.length() % 4 != 0)
                        {
                            valuestr += valuestr.substring(0, 4 - valuestr.length() % 4);
                        }

                        int forc = valuestr.length() / 4;
                        for (int i = 0; i < forc; i++)
                        {
                            lb.add((byte) (((AR.value() + 1 + i) & 0xFF00) >> 8));//参数地址
                            lb.add((byte) ((byte) (AR.value() + 1 + i) & 0xFF)) ;

                            for (int j = 0; j < 4; j++)
                            {
                                char ch = valuestr.charAt(i * 4 + j);
                                // Keeps only the low 8 bits of each char, so characters above 0xFF
                                // lose their upper bits.
                                lb.add((byte) ((byte)Integer.parseInt(Integer.toHexString(ch&0xff),16)));
                            }
                        }
                        break;
                    }
                }

            }

        }

        Byte[] by = new Byte[lb.size()] ;
        by=lb.toArray(by);

        // split into chunks of at most 60 bytes
        int cc = by.length / 60;
        // 60 bytes is exactly ten 6-byte records, so no record is split across two chunks.
        for (int i = 0; i < cc; i++)
        {
            Byte[] by2 = new Byte[60];
            System.arraycopy(by,i*60,by2,0,60) ;
            Lbarr.add(by2);
        }
        if (by.length % 60 != 0)
        {
            int rest = by.length % 60;
            Byte[] by3 = new Byte[rest];
            System.arraycopy(by,by.length-rest,by3,0,rest);
            Lbarr.add(by3);
        }

        return Lbarr;
    }


    /**
     * The frame is 0xFF, length, opcode, two status bytes, length payload bytes, then two CRC
     * bytes. The first read of 7 bytes is a whole frame when the length is zero.
     */
    private synchronized void receiveMessage(int timeout, Message_bt m, int opCode) throws ReaderException {

        //Search for the start of message
        boolean sofFound = false;
        long enterTime = System.currentTimeMillis( );

        while ((System.currentTimeMillis() - enterTime) < timeout)
        {

            try
            {
                // The 20 ms pause comes before every read. An interrupt is only printed and the
                // wait continues until the timeout in milliseconds runs out.
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            /* read just enough bytes for a start of frame and a length byte */
            try
            {
                comm.Comm_Read(m.data, 0, 7);
            }
            catch (CommunicationException e)
            {
                String s =e.GetMessage();
                throw new ReaderCommException(s);
            }

            /* scan for the start of frame */
            if ((byte)(m.data[0] &0xFF)== -1)
            {
                sofFound = true;
                break;
            }



            // Positions 1 to 5 are searched. A hit shifts the frame start to index 0, and the
            // emptied tail is refilled so 7 aligned bytes are present again.
            for (int i = 1; i < 6; i++)
            {
                if (m.data[i] != -1)
                    continue;

                int sofPosition = i;
                sofFound = true;
                /* shift out leading junk */
                System.arraycopy(m.data,sofPosition,m.data,0,7-sofPosition) ;
                try
                {
                    comm.Comm_Read(m.data, 7 - sofPosition, sofPosition);
                }
                catch (CommunicationException e)
                {
                    String s= e.GetMessage();
                    throw new ReaderCommException(s);
                }

                break;
            }

            if (sofFound)
                break;
        }


        if (!sofFound)
        {
            // cancel all
            comm.Comm_Clear();
            String s = String.format("No FF Found");
            throw new ReaderCommException(s);

        }

        /* get the length of the message */
        int len = m.data[1]&0xff;

        // The whole frame is 7 header and CRC bytes plus the payload, and it must fit in m.data.
        if (len + 7 > m.data.length)
        {
            comm.Comm_Clear();
            String s = String.format("Message length %d exceeds buffer size %d", len, m.data.length);
            throw new ReaderCommException(s);
        }

        /* read in the rest of the message */
        if (len != 0)
        {

            try
            {
                comm.Comm_Read(m.data, 7, len);
            }
            catch(CommunicationException e)
            {
                String s=e.GetMessage();
                throw new ReaderCommException(s);
            }
        }
        /* the crc covers the length byte, the opcode, the status and the data */
        int crc =  calcCrc(m.data, 1, len + 4);
        /* validate the crc */
        if ((byte)(m.data[len + 5]&0xFF) != (byte)(crc >> 8 & 0xFF)
                || (byte)(m.data[len + 6]&0xFF) != (byte)(crc&0xFF))
        {
            String s=String.format("Reader failed crc check.  Message crc %x %x data crc %x %x", m.data[len + 5], m.data[len + 6], (crc >> 8) & 0xff, crc & 0xff);
            throw new ReaderCommException(s);
        }


        // A response opcode of 0x2F is accepted whatever command was sent.
        if (m.data[2] != (byte)opCode && m.data[2] != 0x2F)
        {
            String s = String.format("Device was reset externally.  Response opcode (%02x) did not match command (%02x)", opCode,m.data[2]);
            throw new ReaderCommException(s);
        }

        //check the status word or throw internal error
        int status = m.getu16at(3);
        // A high status byte of 0x7F is a firmware assert. A line number sits in bytes 5 to 8 and
        // text follows from byte 9.
        if ((status & 0x7f00) == 0x7f00)
        {
            int lineNum = m.getu32at(5);

            Integer integer = (Integer) status;
            String s =String.format("Reader assert 0x%x at %s:%d", integer, new String(m.data,9, m.writeIndex - 9), lineNum);
            throw new ReaderFatalException(s);
        }
        else if (status != 0)
        {

            throw  new ReaderCodeException(status);
        }
        else
        {
            /* no error, ensure external members are pointing correctly */
            m.writeIndex = (m.data[1]&0xff) + 5;
            m.readIndex = 5;

        }
    }

    /**
     * Replaces the whole map with read counts: 50 frequency registers, 8 filter registers and 1
     * for the rest. READ_MODE, XBUPDA, RFU and BLUE_NAME are not requested.
     */
    private void AddAllADDRESS()
    {
        ParamList.clear();
        ParamList.put(ADDRESS.APP_SIGN, "1");
        ParamList.put(ADDRESS.WORK_MODE, "1");
        ParamList.put(ADDRESS.TIMEOUT, "1");
        ParamList.put(ADDRESS.SELECT_OPTION, "1");
        ParamList.put(ADDRESS.SELECT_ADDRESS, "1");
        ParamList.put(ADDRESS.SELECT_LENGTH, "1");
        ParamList.put(ADDRESS.SELECT_FILTER_DATA, "8");
        ParamList.put(ADDRESS.POWER, "1");
        ParamList.put(ADDRESS.REGION, "1");
        ParamList.put(ADDRESS.FREQUENCY, "50");
        ParamList.put(ADDRESS.HIGH_RSSI, "1");
        ParamList.put(ADDRESS.SESSION, "1");
        ParamList.put(ADDRESS.TARGET, "1");
        ParamList.put(ADDRESS.SENDTIME, "1");
        ParamList.put(ADDRESS.Q_VALUE, "1");
        ParamList.put(ADDRESS.READ_BANK, "1");
        ParamList.put(ADDRESS.READ_ADDRESS, "1");
        ParamList.put(ADDRESS.READ_LENGTH, "1");
        ParamList.put(ADDRESS.READ_PASSWORD, "1");
    }

    /**
     * For FREQUENCY, SELECT_FILTER_DATA and BLUE_NAME the map value is a count of consecutive
     * addresses, and a count of 0 or less adds none. Every other key adds one address, but its
     * value must still parse as an integer.
     */
    private List<Byte[]> GetParamlistReadBytes() throws Exception
    {
        List<Byte[]> Lbarr = new ArrayList<Byte[]>();
        List<Byte> lb = new ArrayList<Byte>();

        if (ParamList.size() > 0)
        {
            Set<Map.Entry<ADDRESS, String>> sas = ParamList.entrySet();
            Iterator<Map.Entry<ADDRESS, String>> ias = sas.iterator();
            while (ias.hasNext())
            {
                Map.Entry<ADDRESS, String> h = ias.next();
                ADDRESS AR = h.getKey();
                int count = Integer.parseInt(ParamList.get(AR));
                switch (AR)
                {
                    case FREQUENCY:
                    {
                        for (int i = 0; i < count; i++)
                        {
                            lb.add((byte) (((ADDRESS.FREQUENCY.value() + i) & 0xFF00) >> 8));
                            lb.add( (byte) ((byte) (ADDRESS.FREQUENCY.value() + i) & 0xFF)) ;
                        }
                    }
                    break;
                    case SELECT_FILTER_DATA:
                    {
                        for (int i = 0; i < count; i++)
                        {
                            lb.add((byte) (((ADDRESS.SELECT_FILTER_DATA.value() + i) & 0xFF00) >> 8));
                            lb.add((byte) ((byte) (ADDRESS.SELECT_FILTER_DATA.value() + i) & 0xFF) );
                        }
                    }
                    break;
                    case TARGET:
                    case Q_VALUE:
                    case APP_SIGN:
                    case WORK_MODE:
                    case TIMEOUT:
                    case SELECT_OPTION:
                    case SELECT_ADDRESS:
                    case SELECT_LENGTH:
                    case POWER:
                    case REGION:
                    case HIGH_RSSI:
                    case SESSION:
                    case SENDTIME:
                    case READ_BANK:
                    case READ_ADDRESS:
                    case READ_LENGTH:
                    case READ_PASSWORD:
                    case READ_MODE:
                    case XBUPDA:
                    case RFU:
                    {
                        lb.add((byte) ((AR.value() & 0xFF00) >> 8));
                        lb.add((byte) ((byte) (AR.value() & 0xFF))) ;
                    }
                    break;
                    case BLUE_NAME:
                    {
                        for (int i = 0; i < count; i++)
                        {
                            lb.add((byte) (((ADDRESS.BLUE_NAME.value() + i) & 0xFF00) >> 8));
                            lb.add((byte) ((byte) ( (ADDRESS.BLUE_NAME.value() + i)) & 0xFF) );
                        }
                    }
                    break;
                }

            }
        }

        Byte[] by = new Byte[lb.size()];
        by=lb.toArray(by);
        // split into chunks of at most 60 bytes
        int cc = by.length / 60;
        for (int i = 0; i < cc; i++)
        {
            Byte[] by2 = new Byte[60];
            System.arraycopy(by,i*60,by2,0,60);
            Lbarr.add( by2);
        }

        if (by.length % 60 != 0)
        {
            int rest = by.length % 60;
            Byte[] by3 = new Byte[rest];
            System.arraycopy(by,by.length-rest,by3,0,rest);
            Lbarr.add(by3);
        }

        return Lbarr;
    }



}
