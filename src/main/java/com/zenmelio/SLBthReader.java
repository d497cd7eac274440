/*
 * Drives a tag reader module over a Communication link using two nested frame formats. The outer
 * frame is 0xFF, a length byte, a command byte, data and two CRC bytes; inside it sits a
 * sub-command frame of a fixed ten-byte prefix, a 16-bit code, data, an additive checksum and
 * 0xBB. Public methods build a request with Build_ToSubOp_Cmds and Build_ToOp_Cmds and send it
 * through OptoBth, which writes it and waits in receiveMessage for a reply whose CRC, opcode and
 * status are checked; the reply is then decoded by SLBDataCmdReturn or GetValue. Register
 * parameters pass through the shared ParamList map, which ParamSet and ParamGet refill before
 * GetParamlistWriteBytes or GetParamlistReadBytes encodes it in 60-byte pieces. The firmware
 * loaders stream a file in opbytecount-byte flash writes, and the Async methods start and stop
 * continuous reading whose frames RevdQuicklyInfo parses out of a SerialReader.Message buffer.
 */
package com.zenmelio;

import com.communication.inf.Communication;
import com.communication.inf.CommunicationException;
import com.norrilin.DataEvent;
import com.norrilin.EventSourceObject;
import com.norrilin.Functional;
import com.norrilin.HardWareDetector;
import com.norrilin.OpFailedException;
import com.norrilin.R2000_calibration;
import com.norrilin.Region;
import com.tool.log.LogD;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Class SLBthReader.
 */
public class SLBthReader
{


    /**
     * Size of the EmbededData buffer that every TAGINFO allocates.
     */
    private static final int MAXEMBDATALEN = 128;

    /**
     * Size of the EpcId buffer that every TAGINFO allocates.
     */
    private static final int MAXEPCBYTESCNT = 62;

    /**
     * Sixteen-entry table read only by calcCrc, indexed by the top four bits of its running 16-bit
     * value; calcCrc checks replies, while outgoing frames get their CRC from the bit-by-bit
     * calcCRC8.
     */
    private static int[] crcTable = new int[]
	{   
            0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50A5, 0x60C6, 0x70E7, 
            0x8108, 0x9129, 0xA14A, 0xB16B, 0xC18C, 0xD1AD, 0xE1CE, 0xF1EF 
	};
    /**
     * Set by AsyncStartReading__ only after its start frame has been written, and cleared by
     * AsyncStopReading__ in a finally block; while it is true a second start call is rejected.
     */
    boolean m_IsAsyncReading = false;
    /**
     * Start byte of every outgoing frame; -1 as a byte is 0xFF, the same value receiveMessage and
     * RevdQuicklyInfo search for at the start of a reply.
     */
    private byte HeaderCode = -1;
    /**
     * End marker appended to every sub-command frame; -69 as a byte is 0xBB.
     */
    private final byte Subendcode = -69;
    /**
     * Scratch map shared by ParamSet, ParamGet and their _oncemore forms: each clears it and puts
     * one entry, then GetParamlistWriteBytes or GetParamlistReadBytes encodes whatever it holds.
     * For writes the value is the text to store; for reads it is a decimal count of consecutive
     * addresses.
     */
    private Map<ADDRESS, String> ParamList = new HashMap<ADDRESS, String>();

    /**
     * Fixed at 10 by both constructors.
     */
    private final int maxregister;
    /**
     * Set to 64 by the constructors and again by SetOnceMoreInterval, which the _oncemore methods
     * call before every send.
     */
    int oncemore;
    /**
     * Set to 220 by the constructors; SetOnceMoreInterval overwrites it, and the _oncemore methods
     * set it to 0.
     */
    int interval;
    /**
     * Firmware chunk size in bytes; a 128-byte chunk makes a flash-write payload of 1 + 4 + 1 +
     * 128 = 134 bytes, which fits the single length byte that Build_ToOp_Cmds writes.
     */
    int opbytecount;

    /**
     * Outer command code for the configuration commands; -86 as a byte is 0xAA, the same low byte
     * as SLBCmdCodeE.SLRMO_OP, so receiveMessage expects a reply opcode of 0xAA.
     */
    private final byte Cmd_A = -86;
    /**
     * As an int this is -21952; Build_ToSubOp_Cmds masks it with 0xff00 and 0xff and writes 0xAA
     * then 0x40, so the sign never reaches the frame.
     */
    private final short Cmd_B = -21952; //0xAA40
    /**
     * First data byte of a read request; Subcmd_set marks a write request in the same position.
     */
    private final byte Subcmd_get = 0x00;
    private final byte Subcmd_set = 0x01;

    private final int defval = -1515890086;

    /**
     * Link used for every write and read; the no-argument constructor leaves it null, so it must
     * be assigned before any command is sent.
     */
    public Communication comm;

    /**
     * Sets the defaults of maxregister, oncemore, interval and opbytecount without a link.
     */
    public SLBthReader()
    {
        maxregister= 10;
        this.oncemore=64;
        this.interval=220;
        this.opbytecount=128;
    }

    /**
     * Same defaults as the no-argument constructor, plus the link that every later call uses.
     */
    public SLBthReader(Communication ccomm)
    {
        maxregister= 10;
        this.oncemore=64;
        this.interval=220;
        this.opbytecount=128;

        comm=ccomm;
    }

    /**
     * Additive checksum of a sub-command frame: sums the signed bytes and keeps the low eight
     * bits, which equals the low byte of the unsigned sum. Example: 0xAA, 0x40, 0x91, 0x00 sum to
     * -133 signed, and -133 & 0xFF is 0x7B, the same as 379 & 0xFF.
     */
    private Byte GetSubcrc(Byte[] data)
    {
        int temp=0;
        for(int i=0;i<data.length;i++)
        {
            temp+=data[i];
        }
       return (byte) (temp & 0x000000FF);
    }

    /**
     * CRC for an outgoing frame from Build_ToOp_Cmds: starting from 0xFFFF it feeds the length
     * byte, the command byte and then the length - 5 data bytes to calcCRC8, leaving out the 0xFF
     * header at index 0 and the two trailing slots the result is written into. The result comes
     * back high byte first.
     */
    private byte[] calcCRC(byte[] command)
    {
        short tempcalcCRC1 = calcCRC8((short) -1, command[1]);
        tempcalcCRC1 = calcCRC8(tempcalcCRC1, command[2]);

        byte[] CRC = new byte[2];
        // A zero length byte is the five-byte Build_ToOp_Cmds(int) form with no data, so only the
        // length and command bytes are fed.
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
     * Same CRC as calcCRC, but over every byte from index 1 to the end of the array, so the array
     * passed in must not already hold the two CRC bytes.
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

    /**
     * Feeds the eight bits of ch, most significant first, into the running 16-bit value beginner.
     * Each round shifts beginner left by one, moves the next data bit into bit 0 and XORs 0x1021
     * when the bit shifted out at the top was set. Example: beginner 0xFFFF and a zero bit give
     * 0xFFFE, and since the top bit was 1 the result is 0xFFFE ^ 0x1021 = 0xEFDF.
     */
    private short calcCRC8(short beginner, byte ch)
    {

        byte[] tempByteArray = new byte[16];
        byte element80=-128;//1000 0000
        boolean [] forxorFlag=new boolean[16];

        for (int i = 0; i < 8; i++)
        {
            // The two loops below split beginner into its high and low bytes and record every bit,
            // bit 0 of each byte first.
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

            // Reversing each half brings bit 7 of the high byte, the top bit of beginner, to index
            // 0; only that flag is read below, as xorFlag.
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

            // The flag was captured before this shift, so it is the bit that falls off the top;
            // the data bit is added after the shift and the XOR comes last.
            beginner =(short)( beginner << 1);

            byte chAndelement80=(byte)(ch & element80);
            if (chAndelement80 != 0)
            {
                beginner=(short)(beginner+1);
            }

            if (xorFlag != 0)
                beginner ^= 0x1021;

            // Moves the mask one bit right for the next round, 0x80, 0x40 and so on to 0x01; the &
            // 0x7F drops the sign bit that >> copies in from the negative byte.
            element80 = (byte)((element80 >> 1)& 0X7F);
        }
        return (beginner);
    }

    /**
     * Fixed ten-byte prefix that Build_ToSubOp_Cmds puts in front of every sub-command frame;
     * RevdQuicklyInfo skips ten bytes, the length of this prefix, before reading a reply's
     * sub-command code.
     */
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
     * Table-driven check value for replies: from 0xFFFF each byte is handled as two nibbles, high
     * then low; each step shifts the value left four bits, ORs the nibble into the low bits and
     * XORs the table entry chosen by the four bits shifted out. The & 0x0f drops sign bits copied
     * from negative bytes, and the & 0xffff keeps crc >> 12 within 0 to 15.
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
        // Needs exactly two bytes, big-endian; the result is signed, so 0xFF 0xFF gives -1 and
        // 0x80 0x00 gives -32768.
        if (data.length != 2)
            throw new Exception("ReverseToShort");

        return (short)(((data[0]&0x00FF) << 8) | data[1]&0x00FF);
    }
    //convert the bytes stored in the network byte order to its most significant int value
    private int ReverseToInt(byte[] data) throws Exception
    {
        // Accepts one to four bytes, big-endian, so 0x01 0x02 0x03 gives 0x010203; SLBTaginfo
        // relies on this for its three-byte frequency.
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
        // Needs exactly four bytes; ResetSettings pads two value bytes with two leading zeros to
        // meet this.
        if (data.length != 4)
            throw new Exception("BytesToInt");
        return ((data[0]& 0x00FF) << 24 | (data[1]&0x00FF) << 16 | (data[2]& 0x00FF) << 8 | (data[3]& 0x00FF));
    }

    /**
     * Reads four big-endian bytes starting at offset and throws when fewer than four remain;
     * SLBTagsInvenInfo uses it for the read address at offset 3.
     */
    private int BytesToInt(byte[] data,int offset) throws Exception
    {
        if (data.length < offset+4)
            throw new Exception("BytesToInt");

        return ((data[offset]& 0x00FF) << 24 | (data[offset+1]&0x00FF) << 16 | (data[offset+2]& 0x00FF) << 8 | (data[offset+3]& 0x00FF));
    }

    /**
     * Unboxes each element, so every element must be a non-null Byte; any other type fails with
     * ClassCastException and null with NullPointerException.
     */
    public static byte[] CollectionTobyteArray(List list)
    {
        Byte item;
        Iterator itor = list.iterator();
        int i = 0;
        byte[] backdata = new byte[list.size()];
        while (itor.hasNext())
        {
            item =(Byte) itor.next();
            backdata[i] = item;
            i++;
        }

        return backdata;
    }

    /**
     * Turns each pair of hex digits into one byte; an odd trailing character is dropped, so "0A1"
     * gives the single byte 0x0A. A pair that is not hex raises Exception("Data Format error").
     */
    public final byte[] hexstr_Bytes(String hexStr) throws Exception{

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
     * Two uppercase hex digits per byte, with a leading zero for values below 0x10, so the bytes
     * 0x0A and 0xFF give "0AFF".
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

    /**
     * Formats len bytes starting at st; it returns "" only when len alone exceeds the array
     * length, and otherwise depends on st + len staying inside the array.
     */
    public final String bytes_Hexstr(byte[] bArray, int st,int len )
    {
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
     * Big-endian: 0x12345678 gives 12 34 56 78.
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
     * Encodes every ParamList entry as a two-byte big-endian register address followed by a
     * four-byte value, adding further address and value records for multi-register entries, then
     * cuts the stream into pieces of at most 60 bytes. Since 60 is a multiple of the six-byte
     * record, no record straddles two pieces. An empty map yields an empty list, so ParamSet then
     * sends nothing.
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
                Map.Entry<ADDRESS,String> entry = ias.next();
                ADDRESS AR = entry.getKey();
                String valuestr = ParamList.get(AR);

                lb.add((byte) ((AR.value() & 0xFF00) >> 8));//参数地址
                lb.add((byte) (AR.value() & 0x00FF));//参数地址

                // Each case appends the value for the address just written; plain numeric
                // parameters are parsed as decimal and written as four big-endian bytes, so "30"
                // gives 00 00 00 1E, and non-numeric text raises NumberFormatException.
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
                            lb.add(timebyte[i]);
                        }
                        break;
                    }
                    // FREQUENCY always writes 50 records, addresses FREQUENCY to FREQUENCY + 49
                    // and 300 bytes in all, so every channel slot is rewritten and slots beyond
                    // the given list are zeroed. Values are separated by commas, or by spaces when
                    // the text holds no comma.
                    case FREQUENCY:
                    {
                        String spi = " ";
                        if (valuestr.contains(","))
                        {
                            spi = ",";
                        }
                        String[] temp = valuestr.split(spi);
                        int valuei = Integer.parseInt(temp[0]);
                        byte[] timebyte = IntToByteArray(valuei);
                        // The high byte of a channel value is replaced by the marker 0xA5 (-91),
                        // so values must fit in 24 bits. Example: 915250 is 0x000DF732 and goes
                        // out as A5 0D F7 32; SLBDataCmdReturn.GetValue returns only records that
                        // carry this marker.
                        timebyte[0] = -91;

                        for (int i = 0; i < timebyte.length; i++)
                        {
                            lb.add(timebyte[i]);
                        }

                        for (int i = 1; i < 50; i++)
                        {
                            lb.add((byte) (((AR.value() + i) & 0xFF00) >> 8));//参数地址
                            lb.add((byte) ((AR.value() + i) & 0xFF));//参数地址

                            int nextValue = 0;
                            // Slots past the end of the given list stay 0 and, lacking the marker,
                            // read back as unset.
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
                                lb.add(nextBytes[j]);
                            }
                        }
                        break;
                    }

                    // Q_VALUE: -1 is written as 0, and any other value gets bit 16 set, so 4
                    // becomes 00 01 00 04. SLBDataCmdReturn.GetValue reverses this: 0 reads as -1,
                    // anything else as its low byte.
                    case Q_VALUE:
                    {
                        int valuei = Integer.parseInt(valuestr);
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
                            lb.add(timebyte[i]);
                        }
                        break;
                    }

                    // TARGET maps the caller's 0 to 3 onto bit 16 and bit 0: 0 becomes 0x10000, 1
                    // becomes 0x10001, 2 becomes 0 and 3 becomes 1; any other number is written
                    // unchanged. SLBDataCmdReturn.GetValue decodes it the same way back.
                    case TARGET:
                    {
                        int valuei = Integer.parseInt(valuestr);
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
                            lb.add(timebyte[i]);
                        }
                        break;
                    }

                    // SELECT_FILTER_DATA is hex text padded with '0' to a multiple of eight digits
                    // and written four bytes per register at consecutive addresses; "ABCDEF"
                    // becomes "ABCDEF00", one register. The first group reuses the address already
                    // added above.
                    case SELECT_FILTER_DATA:
                    {
                        if (valuestr.length() % 8 != 0)
                        {
                            int padCount = 8 - valuestr.length() % 8;
                            for (int i = 0; i < padCount; i++)
                            {
                                valuestr += "0";
                            }
                        }
                        byte[] tempbyte = hexstr_Bytes(valuestr);
                        for (int i = 0; i < tempbyte.length / 4; i++)
                        {
                            if (i != 0)
                            {
                                lb.add((byte) (((AR.value() + i) & 0xFF00) >> 8));//参数地址
                                lb.add((byte) ((AR.value() + i) & 0xFF));
                            }
                            lb.add(tempbyte[i * 4]);
                            lb.add(tempbyte[i * 4 + 1]);
                            lb.add(tempbyte[i * 4 + 2]);
                            lb.add(tempbyte[i * 4 + 3]);
                        }
                        break;
                    }

                    // BLUE_NAME writes a header record with 0xA5A5 in the high half and the name
                    // length in the low half, then up to four registers of four characters from
                    // BLUE_NAME + 1 on. The length is taken before truncation, so a 20-character
                    // name gives the header A5 A5 00 14 while only 16 characters are stored.
                    case BLUE_NAME:
                    {
                        int valuei = 0xA5A50000 | valuestr.length();
                        byte[] timebyte = IntToByteArray(valuei);
                        for (int i = 0; i < timebyte.length; i++)
                        {
                            lb.add(timebyte[i]);
                        }

                        if (valuestr.length() > 16)
                        {
                            valuestr = valuestr.substring(0, 16);
                        }

                        // Pads to a multiple of four by repeating the name's own first characters:
                        // "ABCDEF" becomes "ABCDEFAB".
                        if (valuestr.length() % 4 != 0)
                        {
                            valuestr += valuestr.substring(0, 4 - valuestr.length() % 4);
                        }

                        int forc = valuestr.length() / 4;
                        for (int i = 0; i < forc; i++)
                        {
                            lb.add((byte) (((AR.value() + 1 + i) & 0xFF00) >> 8));//参数地址
                            lb.add((byte) ((AR.value() + 1 + i) & 0xFF));

                            for (int j = 0; j < 4; j++)
                            {
                                char ch = valuestr.charAt(i * 4 + j);
                                // Parsing the hex text back yields ch & 0xff, so each character
                                // contributes its low eight bits.
                                lb.add((byte) Integer.parseInt(Integer.toHexString(ch&0xff),16));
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
        // Example: 300 bytes of FREQUENCY records make five full 60-byte pieces with no remainder,
        // while 100 bytes would make pieces of 60 and 40.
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
     * Reads one reply frame into m.data: 0xFF, length n, opcode, two status bytes, n data bytes
     * and two CRC bytes. It polls for the start byte until timeout milliseconds pass, reads the
     * rest, then checks CRC, opcode and status; on success writeIndex is n + 5, just past the
     * data, and readIndex is 5, the first data byte. Synchronized, so on one reader only one
     * thread at a time runs it.
     */
    private synchronized void receiveMessage(int timeout, Message_bt m, int opCode) throws ReaderException {

        //Search for the start of message
        boolean sofFound = false;
        long enterTime = System.currentTimeMillis( );

        while ((System.currentTimeMillis() - enterTime) < timeout)
        {

            try
            {
                // The 20 ms pause comes before every read. An interrupt ends the wait: the
                // thread keeps its interrupt and the call fails.
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new ReaderCommException("Interrupted while waiting for a frame");
            }
            /* read just enough bytes for a start of frame and a length byte */
            try
            {
                // Seven bytes is the whole size of a frame with no data (start, length, opcode,
                // two status, two CRC), so a zero-length reply is complete after this read.
                comm.Comm_Read(m.data, 0, 7);
            }
            catch (CommunicationException e)
            {
                throw new ReaderCommException(e.GetMessage());
            }

            /* scan for the start of frame */
            if ((byte)(m.data[0] &0xFF)== -1)
            {
                sofFound = true;
                break;
            }



            for (int i = 1; i < 6; i++)
            {
                if (m.data[i] != -1)
                    continue;

                // Example: a start byte at index 2 moves bytes 2 to 6 down to 0 to 4, and two more
                // bytes are read into indexes 5 and 6 to refill the seven-byte head.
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
                    throw new ReaderCommException(e.GetMessage());
                }

                break;
            }

            if (sofFound)
                break;
        }


        // When no start byte shows up before the timeout, pending input is cleared and "No FF
        // Found" is raised.
        if (!sofFound)
        {
            // cancel all
            comm.Comm_Clear();
            String s = String.format("No FF Found");
            throw new ReaderCommException(s);

        }

        /* get the length of the message */
        int len = m.data[1]&0xff;

        // The default buffer holds 256 bytes, so the largest length accepted is 249; a longer
        // declared length clears pending input and fails before anything is read past the end.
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
                // Indexes 5 and 6 of the first read already hold the first two data bytes, so
                // reading n more bytes at index 7 ends exactly on the CRC pair at n + 5 and n + 6.
                // For n = 3 the CRC covers indexes 1 to 7 and is compared with indexes 8 and 9,
                // high byte first.
                comm.Comm_Read(m.data, 7, len);
            }
            catch(CommunicationException e)
            {
                throw new ReaderCommException(e.GetMessage());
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


        // The reply must echo the command's opcode, or carry 0x2F instead; any other code raises
        // ReaderCommException.
        if (m.data[2] != (byte)opCode && m.data[2] != 0x2F)
        {
            String s = String.format("Device was reset externally.  Response opcode (%02x) did not match command (%02x)", opCode,m.data[2]);
            throw new ReaderCommException(s);
        }

        //check the status word or throw internal error
        int status = m.getu16at(3);
        // A status whose high byte is 0x7F is a device assertion: the four bytes at index 5 give a
        // number and the bytes from index 9 give text, both placed in the ReaderFatalException
        // message. Any other non-zero status raises ReaderCodeException, so a reply that returns
        // from here has status 0.
        if ((status & 0x7f00) == 0x7f00)
        {
            int lineNum = m.getu32at(5);

            String s =String.format("Reader assert 0x%x at %s:%d", status, new String(m.data,9, (m.data[1]&0xff) - 4), lineNum);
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
     * Fills ParamList with the read counts GetParamlistReadBytes expects: 50 for FREQUENCY, 8 for
     * SELECT_FILTER_DATA and 1 for the other listed addresses. BLUE_NAME, READ_MODE, XBUPDA, RFU
     * and RFU2 are not added.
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
     * Builds the address list for a register read: each ParamList value is a count, FREQUENCY,
     * SELECT_FILTER_DATA and BLUE_NAME emit that many consecutive two-byte addresses, and every
     * other address emits itself once with the count ignored. Pieces hold at most 60 bytes, 30
     * addresses, so the 50 FREQUENCY addresses make pieces of 60 and 40 bytes and ParamGet sends
     * two requests.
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
                Map.Entry<ADDRESS, String> entry = ias.next();
                ADDRESS AR = entry.getKey();
                // Parsed before the switch, so every value must be decimal text, even for the
                // entries whose count is ignored.
                int count = Integer.parseInt(ParamList.get(AR));
                switch (AR)
                {
                    case FREQUENCY:
                    {
                        for (int i = 0; i < count; i++)
                        {
                            lb.add((byte) (((ADDRESS.FREQUENCY.value() + i) & 0xFF00) >> 8));
                            lb.add((byte) ((ADDRESS.FREQUENCY.value() + i) & 0xFF));
                        }
                    }
                    break;
                    case SELECT_FILTER_DATA:
                    {
                        for (int i = 0; i < count; i++)
                        {
                            lb.add((byte) (((ADDRESS.SELECT_FILTER_DATA.value() + i) & 0xFF00) >> 8));
                            lb.add((byte) ((ADDRESS.SELECT_FILTER_DATA.value() + i) & 0xFF));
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
                        lb.add((byte) (AR.value() & 0xFF));
                    }
                    break;
                    case BLUE_NAME:
                    {
                        for (int i = 0; i < count; i++)
                        {
                            lb.add((byte) (((ADDRESS.BLUE_NAME.value() + i) & 0xFF00) >> 8));
                            lb.add((byte) ((ADDRESS.BLUE_NAME.value() + i) & 0xFF));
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




    /**
     * Receiver used by OptoBth_Comm: GetData is handed the raw reply buffer and GetValue returns
     * whatever the implementation derives from it.
     */
    public interface DataCmdReturn_inf {

        void GetData(byte[] data);

        Object GetValue();
    }


    // Sub-command frame: MT prefix, 16-bit code, data, checksum, end marker 0xBB
    private Byte[] Build_ToSubOp_Cmds(int Rcc, Byte[] data) {
        // Only the low 16 bits of Rcc are written. The checksum covers the two code bytes and the
        // data but not the prefix. Example: Cmd_B with data 91 00 gives AA 40 91 00, checksum 0x7B
        // and then BB, all after the ten prefix bytes.
        List<Byte> lb = new ArrayList<Byte>();
        List<Byte> rlb = new ArrayList<Byte>();
        lb.add((byte) ((0xff00 & Rcc) >> 8));
        lb.add((byte) (Rcc & 0xff));
        lb.addAll(Arrays.asList(data));
        Byte[] by = new Byte[lb.size()];
        // Taken before the checksum and end marker are appended, so the checksum covers only the
        // code and data.
        lb.toArray(by);

        lb.add(this.GetSubcrc(by));
        lb.add(Subendcode);

        Byte[] fore = this.getMTbytes();

        rlb.addAll(Arrays.asList(fore));
        rlb.addAll(lb);
        Byte[] by2 = new Byte[rlb.size()];
        rlb.toArray(by2);
        return by2;
    }

    // Command frame: header, data length, command code, data, two CRC bytes
    private byte[] Build_ToOp_Cmds(int Rcc, Byte[] data) {
        // The frame is data + 5 bytes: start, length, command, data and two CRC bytes. Only the
        // low bytes of Rcc and of data.length are written; a 74-byte sub-command frame (60
        // parameter bytes plus 14 of prefix, code, checksum and marker) gives a 79-byte frame with
        // length byte 74.
        byte[] slcmd = new byte[data.length + 5];
        slcmd[0] = this.HeaderCode;
        slcmd[1] = (byte) data.length;
        slcmd[2] = (byte) Rcc;
        // Each Byte is unboxed here, so a null element raises NullPointerException.
        for (int i = 0; i < data.length; i++) {
            slcmd[i + 3] = data[i];
        }
        byte[] crc = calcCRC(slcmd);
        slcmd[slcmd.length - 2] = crc[0];
        slcmd[slcmd.length - 1] = crc[1];
        return slcmd;
    }

    /**
     * Public access to the outer frame builder for commands this class has no method for.
     */
    public byte[] Build_CustomCmds(int Rcc, Byte[] data) {
        return Build_ToOp_Cmds(Rcc, data);
    }

    /**
     * Public access to the sub-command frame builder; inside this class such frames are wrapped by
     * Build_ToOp_Cmds with SLRMO_OP or Cmd_A.
     */
    public Byte[] Build_CustomSubCmds(int Rcc, Byte[] data) {
        return Build_ToSubOp_Cmds(Rcc, data);
    }

    /**
     * Frame with no data: FF 00, the command byte and the CRC of those two bytes; used for
     * BOOTLOADER, CarrytoProgram and BOOLOADORAPP.
     */
    private byte[] Build_ToOp_Cmds(int Rcc) {
        byte[] slcmd = new byte[5];
        slcmd[0] = this.HeaderCode;
        slcmd[1] = 0;
        slcmd[2] = (byte) Rcc;
        byte[] crc = calcCRC(slcmd);
        slcmd[slcmd.length - 2] = crc[0];
        slcmd[slcmd.length - 1] = crc[1];
        return slcmd;
    }

    /**
     * With bl true, writes 0 to APP_SIGN. With bl false, reads APP_SIGN and writes back only its
     * low 16 bits, so a stored 0xA5A50003 becomes 3. Any exception, and a non-zero read status,
     * gives false.
     */
    public boolean ResetSettings(boolean bl) {
        boolean rbl;
        if (!bl) {
            try {
                SLBDataCmdReturn sdcr = this.ParamGet(ADDRESS.APP_SIGN);
                if (sdcr.Status() == 0) {
                    byte[] data = sdcr.Data();
                    // SLBDataCmdReturn.GetValue reads the register address at data indexes 12 and
                    // 13 and the value at 14 to 17; indexes 16 and 17 are the value's low two
                    // bytes, and the two zeros make the four bytes BytesToInt needs.
                    byte[] sign = new byte[]{0, 0, data[16], data[17]};
                    int i = BytesToInt(sign);
                    rbl = this.ParamSet(ADDRESS.APP_SIGN, String.format("%d", i));
                } else {
                    return false;
                }
            } catch (Exception mex) {
                return false;
            }
        } else {
            try {
                rbl = this.ParamSet(ADDRESS.APP_SIGN, "0");
            } catch (Exception ex) {
                return false;
            }
        }
        return rbl;
    }

    /**
     * Writes one register value: ParamList is reset to this single entry and encoded, and each
     * 60-byte piece is sent as an OEM_WRITE sub-command inside an SLRMO_OP frame. Pieces go in
     * order and the method returns false at the first reply whose status is not 0, leaving earlier
     * pieces written; link failures propagate as exceptions.
     */
    public boolean ParamSet(ADDRESS addr, String str) throws Exception {
        ParamList.clear();
        ParamList.put(addr, str);
        List<Byte[]> data = this.GetParamlistWriteBytes();

        for (int i = 0; i < data.size(); i++) {
            Byte[] subdata2 = this.Build_ToSubOp_Cmds(SLBSUBCmdCodeE.OEM_WRITE.value(), data.get(i));
            byte[] dad = this.Build_ToOp_Cmds(SLBCmdCodeE.SLRMO_OP.value(), subdata2);
            SLBDataCmdReturn sdcr = new SLBDataCmdReturn();
            sdcr = OptoBth(dad);
            if (sdcr.Status() != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the frame and waits up to 3000 ms for the reply; the expected reply opcode is the
     * command byte at index 2 of the frame, and the receive buffer is parsed by
     * SLBDataCmdReturn.GetData.
     */
    private SLBDataCmdReturn OptoBth(byte[] dad) throws CommunicationException, ReaderException {
        SLBDataCmdReturn sdcr = new SLBDataCmdReturn();
        comm.Comm_Write(dad, 0, dad.length);
        Message_bt mes = new Message_bt();
        this.receiveMessage(3000, mes, dad[2] & 0xFF);
        sdcr.GetData(mes.data);
        return sdcr;
    }

    /**
     * Same exchange as OptoBth with a caller-chosen wait in milliseconds; ReadTagLED__ passes a
     * wait derived from its timeout argument.
     */
    private SLBDataCmdReturn OptoBth(byte[] dad, int waittms) throws CommunicationException, ReaderException {
        SLBDataCmdReturn sdcr = new SLBDataCmdReturn();
        comm.Comm_Write(dad, 0, dad.length);
        Message_bt mes = new Message_bt();
        this.receiveMessage(waittms, mes, dad[2] & 0xFF);
        sdcr.GetData(mes.data);
        return sdcr;
    }

    /**
     * Same exchange with the 3000 ms wait, handing the raw receive buffer to any DataCmdReturn_inf
     * implementation.
     */
    protected DataCmdReturn_inf OptoBth_Comm(DataCmdReturn_inf sdcr, byte[] dad) throws CommunicationException, ReaderException {
        comm.Comm_Write(dad, 0, dad.length);
        Message_bt mes = new Message_bt();
        this.receiveMessage(3000, mes, dad[2] & 0xFF);
        sdcr.GetData(mes.data);
        return sdcr;
    }

    /**
     * Reads one register or a run of them: the count stored in ParamList sets how many consecutive
     * addresses are requested, 50 for FREQUENCY, 8 for SELECT_FILTER_DATA, 5 for BLUE_NAME (the
     * header plus four four-character groups) and 1 otherwise. Each later piece's reply has its
     * whole data field appended to the first reply with AddData.
     */
    public SLBDataCmdReturn ParamGet(ADDRESS addr) throws Exception {
        ParamList.clear();
        if (addr == ADDRESS.FREQUENCY) {
            ParamList.put(addr, "50");
        } else if (addr == ADDRESS.SELECT_FILTER_DATA) {
            ParamList.put(addr, "8");
        } else if (addr == ADDRESS.BLUE_NAME) {
            ParamList.put(addr, "5");
        } else {
            ParamList.put(addr, "1");
        }
        SLBDataCmdReturn rerdcr = new SLBDataCmdReturn();
        SLBDataCmdReturn rdcr = new SLBDataCmdReturn();
        List<Byte[]> data = this.GetParamlistReadBytes();

        for (int i = 0; i < data.size(); i++) {
            Byte[] subdata2 = this.Build_ToSubOp_Cmds(SLBSUBCmdCodeE.OEM_READ.value(), data.get(i));
            byte[] dad = this.Build_ToOp_Cmds(SLBCmdCodeE.SLRMO_OP.value(), subdata2);

            rdcr = OptoBth(dad);
            if (i == 0) {
                rerdcr = rdcr;
            } else {
                rerdcr.AddData(rdcr.Data());
            }
            if (rdcr.Status() != 0) {
                return rdcr;
            }
        }

        return rerdcr;
    }

    /**
     * Same as ParamSet, except that SetOnceMoreInterval(64, 0) runs before each piece is sent.
     */
    public boolean ParamSet_oncemore(ADDRESS addr, String str) throws Exception {
        ParamList.clear();
        ParamList.put(addr, str);
        List<Byte[]> data = this.GetParamlistWriteBytes();

        for (int i = 0; i < data.size(); i++) {
            Byte[] subdata2 = this.Build_ToSubOp_Cmds(SLBSUBCmdCodeE.OEM_WRITE.value(), data.get(i));
            byte[] dad = this.Build_ToOp_Cmds(SLBCmdCodeE.SLRMO_OP.value(), subdata2);

            this.SetOnceMoreInterval(64, 0);
            SLBDataCmdReturn rdcr = OptoBth(dad);
            if (rdcr.Status() != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same as ParamGet with SetOnceMoreInterval(64, 0) before each send. With a single piece,
     * rerdcr and rdcr are the same object, so either return gives that one reply.
     */
    public SLBDataCmdReturn ParamGet_oncemore(ADDRESS addr) throws Exception {
        ParamList.clear();
        if (addr == ADDRESS.FREQUENCY) {
            ParamList.put(addr, "50");
        } else if (addr == ADDRESS.SELECT_FILTER_DATA) {
            ParamList.put(addr, "8");
        } else if (addr == ADDRESS.BLUE_NAME) {
            ParamList.put(addr, "5");
        } else {
            ParamList.put(addr, "1");
        }
        SLBDataCmdReturn rerdcr = new SLBDataCmdReturn();
        SLBDataCmdReturn rdcr = new SLBDataCmdReturn();
        List<Byte[]> data = this.GetParamlistReadBytes();

        for (int i = 0; i < data.size(); i++) {
            Byte[] subdata2 = this.Build_ToSubOp_Cmds(SLBSUBCmdCodeE.OEM_READ.value(), data.get(i));
            byte[] dad = this.Build_ToOp_Cmds(SLBCmdCodeE.SLRMO_OP.value(), subdata2);

            this.SetOnceMoreInterval(64, 0);
            rdcr = OptoBth(dad);
            if (i == 0) {
                rerdcr = rdcr;
            } else {
                rerdcr.AddData(rdcr.Data());
            }
            if (rdcr.Status() != 0) {
                return rdcr;
            }
        }
        if (data.size() > 1) {
            return rerdcr;
        } else {
            return rdcr;
        }
    }

    /**
     * Stores i in oncemore and v in interval.
     */
    public void SetOnceMoreInterval(int i, int v) {
        this.oncemore = i;
        this.interval = v;
    }

    /**
     * The four big-endian bytes of ival as a list of Byte.
     */
    public List iToL(int ival) {
        byte[] barr = IntToByteArray(ival);
        return arryToL(barr);
    }

    /**
     * Two big-endian bytes: 0x1234 gives [0x12, 0x34].
     */
    public List sToL(short sval) {
        byte[] barr = new byte[]{(byte) ((0xff00 & sval) >> 8), (byte) (sval & 0xff)};
        return arryToL(barr);
    }

    /**
     * null gives an empty list rather than an exception.
     */
    public List arryToL(byte[] byval) {
        if (byval == null) {
            return new ArrayList();
        } else {
            List<Byte> lb = new ArrayList<Byte>();
            for (byte b : byval) {
                lb.add(b);
            }
            return lb;
        }
    }

    /**
     * null gives an empty array; a null element raises NullPointerException when unboxed.
     */
    public byte[] Ltobytes(List<Byte> LBval) {
        if (LBval == null) {
            return new byte[0];
        } else {
            byte[] reb = new byte[LBval.size()];
            for (int i = 0; i < reb.length; i++) {
                reb[i] = LBval.get(i);
            }
            return reb;
        }

    }

    /**
     * Loads firmware in four steps: a BOOTLOADER command, WRITEFLASH commands of opbytecount bytes
     * at rising flash addresses, a CHECKFIRMWARE command with the image length and checksums, and
     * after a five-second pause a CarrytoProgram command. eobject receives a progress fraction
     * after each chunk and an empty-text DataEvent at the end. Failures in the bootloader, write
     * and check steps close the file and rethrow.
     */
    public void FirmwareLoad_slrmodule(String filename, EventSourceObject eobject, HardWareDetector.Module_Type mtp) throws Exception {
        File fl = new File(filename);
        java.io.InputStream fwr = new java.io.FileInputStream(fl);
        SLBDataCmdReturn rdcr = new SLBDataCmdReturn();
        try {

            byte[] bdata = this.Build_ToOp_Cmds(SLBCmdCodeE.BOOTLOADER.value());
            rdcr = OptoBth(bdata);
            if (rdcr.Status() != 0) {
                fwr.close();
                throw new Exception("");
            }

        } catch (Exception mex) {
            fwr.close();
            throw mex;
        }
        int wtotlen = 0;
        try {
            // available() on the freshly opened file serves as its length, the total used for
            // chunking and progress.
            wtotlen = fwr.available();
        } catch (java.io.IOException ex) {
            throw ex;
        }
        byte[] filedata = new byte[wtotlen];
        int rest = wtotlen;
        int address = 0x0;
        int vaddress = 0x0;
        // The flash base address depends on the module type: 0x08003000 for MODOULE_SLR5300 and
        // 0x00104000 for every other type.
        if (mtp == HardWareDetector.Module_Type.MODOULE_SLR5300) {
            address = 0x08003000;
        } else {
            address = 0x00104000;
        }

        vaddress = address;
        while (rest > 0) {
            byte[] wdata;
            int wlen;
            int wflag = 0;
            try {
                // Full chunks carry flag 0 and the last chunk carries 0xFF, whether it is a full
                // chunk ending exactly at the end of the file or a shorter tail. Example: 300
                // bytes go out as 128 (flag 0), 128 (flag 0) and 44 (flag 0xFF).
                if (rest >= this.opbytecount) {
                    wdata = new byte[this.opbytecount];
                    fwr.read(wdata, 0, this.opbytecount);
                    wlen = this.opbytecount;
                    wflag = 0;
                    if (rest == this.opbytecount) {
                        wflag = 0xFF;
                    }
                } else {
                    wdata = new byte[rest];
                    fwr.read(wdata, 0, rest);
                    // A tail must be a whole number of four-byte words, since the flash payload
                    // counts words; 44 passes, 45 would fail.
                    if (wdata.length % 4 != 0) {
                        throw new Exception("");
                    }
                    wlen = rest;
                    wflag = 0xFF;
                }
                SLBthWriteFlashSendData rwfsd = new SLBthWriteFlashSendData(wflag, vaddress, wdata);

                byte[] bdata = this.Build_ToOp_Cmds(SLBCmdCodeE.WRITEFLASH.value(), rwfsd.To_CmdData());
                rdcr = OptoBth(bdata);
                if (rdcr.Status() != 0) {
                    throw new Exception("" + rdcr.Status());
                }
                rest -= wlen;
                vaddress += wlen;
                // Progress is bytes sent over file length: 128/300, 256/300 and then 1.0 in the
                // example above.
                DataEvent te = new DataEvent((float) (((vaddress - address) * 1.0) / wtotlen));
                eobject.notifies(te);
            } catch (Exception mex) {
                fwr.close();
                throw mex;
            }

        }
        fwr.close();
        // The file is opened again and read whole for the checksum step.
        fwr = new java.io.FileInputStream(fl);
        fwr.read(filedata, 0, wtotlen);
        SLBCheckFlashSendData rcfsd = new SLBCheckFlashSendData(address, filedata);
        byte[] bdata = this.Build_ToOp_Cmds(SLBCmdCodeE.CHECKFIRMWARE.value(), rcfsd.To_CmdData());
        try {
            rdcr = OptoBth(bdata);
        } catch (Exception mex) {
            fwr.close();
            throw mex;
        }
        if (rdcr.Status() != 0) {
            fwr.close();
            throw new Exception("");
        }
        fwr.close();
        // Five-second pause before the final command.
        Thread.sleep(5000);
        byte[] bdata2 = this.Build_ToOp_Cmds(SLBCmdCodeE.CarrytoProgram.value());
        rdcr = OptoBth(bdata2);
        DataEvent te = new DataEvent("");
        eobject.notifies(te);
    }

    /**
     * Same flow as FirmwareLoad_slrmodule, with a fixed base address of 0x08003000, a 500 ms pause
     * after the BOOTLOADER reply, and BOOLOADORAPP instead of CarrytoProgram as the final command.
     */
    public void FirmwareLoad_5104(String filename, EventSourceObject eobject) throws Exception {
        File fl = new File(filename);
        java.io.InputStream fwr = new java.io.FileInputStream(fl);
        SLBDataCmdReturn rdcr;

        int wtotlen = 0;
        try {
            wtotlen = fwr.available();
        } catch (java.io.IOException ex) {
            throw ex;
        }
        byte[] filedata = new byte[wtotlen];
        int rest = wtotlen;
        int address = 0x08003000;
        int vaddress = address;

        rdcr = new SLBDataCmdReturn();
        try {
            ParamSet(ADDRESS.APP_SIGN, "");
            byte[] bdata = this.Build_ToOp_Cmds(SLBCmdCodeE.BOOTLOADER.value());
            rdcr = OptoBth(bdata);
            if (rdcr.Status() != 0) {
                fwr.close();
                throw new Exception("");

            }

        } catch (Exception mex) {
            fwr.close();
            throw mex;
        }
        Thread.sleep(500);
        while (rest > 0) {
            byte[] wdata;
            int wlen;
            int wflag = 0;
            try {
                if (rest >= this.opbytecount) {
                    wdata = new byte[this.opbytecount];
                    fwr.read(wdata, 0, this.opbytecount);
                    wlen = this.opbytecount;
                    wflag = 0;
                    if (rest == this.opbytecount) {
                        wflag = 0xFF;
                    }
                } else {
                    wdata = new byte[rest];
                    fwr.read(wdata, 0, rest);
                    if (wdata.length % 4 != 0) {
                        throw new Exception("");
                    }
                    wlen = rest;
                    wflag = 0xFF;
                }
                SLBthWriteFlashSendData rwfsd = new SLBthWriteFlashSendData(wflag, vaddress, wdata);

                byte[] bdata = this.Build_ToOp_Cmds(SLBCmdCodeE.WRITEFLASH.value(), rwfsd.To_CmdData());
                rdcr = OptoBth(bdata);
                if (rdcr.Status() != 0) {
                    throw new Exception("" + rdcr.Status());
                }
                rest -= wlen;
                vaddress += wlen;
                DataEvent te = new DataEvent((float) (((vaddress - address) * 1.0) / wtotlen));
                eobject.notifies(te);
            } catch (Exception mex) {
                fwr.close();
                throw mex;
            }

        }
        fwr.close();
        fwr = new java.io.FileInputStream(fl);
        fwr.read(filedata, 0, wtotlen);
        SLBCheckFlashSendData rcfsd = new SLBCheckFlashSendData(address, filedata);
        byte[] bdata = this.Build_ToOp_Cmds(SLBCmdCodeE.CHECKFIRMWARE.value(), rcfsd.To_CmdData());
        try {
            rdcr = OptoBth(bdata);
        } catch (Exception mex) {
            fwr.close();
            throw mex;
        }
        if (rdcr.Status() != 0) {
            fwr.close();
            throw new Exception("");
        }
        fwr.close();
        Thread.sleep(5000);
        byte[] bdata2 = this.Build_ToOp_Cmds(SLBCmdCodeE.BOOLOADORAPP.value());
        rdcr = OptoBth(bdata2);
        DataEvent te = new DataEvent("");
        eobject.notifies(te);
    }

    /**
     * Sends QuicklyStop, with no data, inside an SLRMO_OP frame. With isthreadrev true the frame
     * is only written and no reply is read here; with false, OptoBth waits for the reply.
     * m_IsAsyncReading is cleared either way, even when the write fails.
     */
    public void AsyncStopReading__(boolean isthreadrev) throws ReaderException {
        Byte[] subdata2 = this.Build_ToSubOp_Cmds(SLBSUBCmdCodeE.QuicklyStop.value(), new Byte[]{});
        byte[] dad = this.Build_ToOp_Cmds(SLBCmdCodeE.SLRMO_OP.value(), subdata2);
        SLBDataCmdReturn rdcr = null;
        try {
            try {
                if (isthreadrev)
                    comm.Comm_Write(dad, 0, dad.length);
                if (!isthreadrev) {
                    rdcr = new SLBDataCmdReturn();
                    rdcr = OptoBth(dad);
                }
            } catch (CommunicationException ex) {
                throw new ReaderException(ex.GetMessage());
            }
        } finally {
            this.m_IsAsyncReading = false;
        }
        if (!isthreadrev) {
            if (rdcr != null) {
                if (rdcr.Status() != 0) {
                    // The message formats to an empty string; the format has no placeholders for
                    // the arguments.
                    String s = String.format("", rdcr.status, rdcr.status);
                    throw new ReaderException(s);
                }
            }
        }
    }

    /**
     * Starts continuous reading: the QuicklyRead data are the metadata flags (2 bytes), option,
     * search flags (2 bytes), then accpwd, filterdaata and emddata copied as given. No reply is
     * awaited here; RevdQuicklyInfo parses the replies from the stream buffer and sets isstarted
     * when it sees the QuicklyRead code echoed.
     */
    public void AsyncStartReading__(short metadataflag, byte option, short serchflag, List<Byte> accpwd, List<Byte> filterdaata, List<Byte> emddata) throws ReaderException {
        if (this.m_IsAsyncReading) {
            throw new ReaderException("");
        }
        List<Byte> ldata = new ArrayList();
        ldata.add((byte) ((metadataflag & 0xff00) >> 8));
        ldata.add((byte) (metadataflag & 0xff));
        ldata.add(option);
        ldata.add((byte) ((0xff00 & serchflag) >> 8));
        ldata.add((byte) (serchflag & 0xff));
        ldata.addAll(accpwd);
        ldata.addAll(filterdaata);
        ldata.addAll(emddata);
        Byte[] data = new Byte[ldata.size()];
        ldata.toArray(data);
        Byte[] subdata2 = this.Build_ToSubOp_Cmds(SLBSUBCmdCodeE.QuicklyRead.value(), data);
        byte[] dad = this.Build_ToOp_Cmds(SLBCmdCodeE.SLRMO_OP.value(), subdata2);
        try {
            comm.Comm_Write(dad, 0, dad.length);
        } catch (CommunicationException ex) {
            throw new ReaderException(ex.GetMessage());
        }
        // Set only after the write succeeds, so a failed write leaves the reader free for another
        // start call.
        this.m_IsAsyncReading = true;
    }

    /**
     * Protocol parameter codes that Set_ProtocolConfig and Get_ProtocolConfig send after the 0x05
     * option byte.
     */
    public enum Param_Protocol
    {
        Gen2_Session(0), Gen2_Target(1), Gen2_M(2), Gen2_Q(0x12);
        int p_v;

        Param_Protocol(int v)
        {
            p_v = v;
        }

        public int value()
        {
            return p_v;
        }

        /**
         * Unknown codes give null; GetValue switches on the result, and a switch on null throws
         * NullPointerException.
         */
        public static Param_Protocol valueOf(int value)
        {
            switch (value)
            {
            case 0:
                return Gen2_Session;
            case 1:
                return Gen2_Target;
            case 2:
                return Gen2_M;
            case 0x12:
                return Gen2_Q;
            default:
                return null;
            }
        }
    }

    /**
     * Configuration sub-command codes: in the Cmd_B frames the code is the first data byte, while
     * RUNTOAPP and BAUDRATE are passed as the sub-command code itself.
     */
    public enum SubCmdCodeE
    {
        RUNTOAPP(0x04), BAUDRATE(0x06), ANTNPOWER(0x91), FRENQENCY(0x95), REGION(0x97), READERCONFIG(0x9A), PROTOCOL(
                0x9B), RESET(0xAA), READYUPDATE(0xAB);
        int p_v;

        SubCmdCodeE(int v)
        {
            p_v = v;
        }

        public int value()
        {
            return p_v;
        }

        /**
         * Reverse lookup used by GetValue on data[12]; unknown codes give null.
         */
        public static SubCmdCodeE valueOf(int value)
        {
            switch (value)
            {
            case 0x04:
                return RUNTOAPP;
            case 0x06:
                return BAUDRATE;
            case 0x91:
                return ANTNPOWER;
            case 0x95:
                return FRENQENCY;
            case 0x97:
                return REGION;
            case 0x9a:
                return READERCONFIG;
            case 0x9b:
                return PROTOCOL;
            case 0xaa:
                return RESET;
            case 0xab:
                return READYUPDATE;
            default:
                return null;
            }
        }
    }

    /**
     * Decodes the value of a configuration reply: the sub-command code is read from data[12] and
     * the value starts at data[14]. A first value byte of 0x5a, the byte the Set_ methods send
     * when isdef is true, is returned as 90 or its equivalent in the READERCONFIG, PROTOCOL,
     * FRENQENCY and ANTNPOWER cases. An unknown code leaves subCmd null and the switch throws
     * NullPointerException.
     */
    protected Object GetValue(byte[] data)
    {
        SubCmdCodeE subCmd = SubCmdCodeE.valueOf(data[12] & 0xff);
        int pos = 14;
        switch (subCmd)
        {
        case RUNTOAPP:
            int val = ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8)
                    | ((data[pos + 3] & 0xff));
            // Set_AutoApp sends 0xA5A55A5A for true and 0 for false; only that exact marker reads
            // back as true.
            if (val == 0xA5A55A5A)
                return true;
            else
                return false;
        case BAUDRATE:
            val = ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8)
                    | ((data[pos + 3] & 0xff));
            return val;
        // After a first byte of 1, the value sits two bytes further on, at data[16], and is read
        // as a signed byte.
        case READERCONFIG:
            if (data[pos] == 0x5a)
                return 0x5a;
            else if (data[pos] == 0x1)
                return (int) data[pos + 2];
            else
                return null;
        // Unlisted codes fall back to OPEN; both 0x01 and 0x5a map to NA.
        case REGION:
            Region.RegionE region = Region.RegionE.OPEN;
            if (data[pos] == 0x01)
            {
                region = Region.RegionE.NA;
            }
            else if (data[pos] == 0x06)
            {
                region = Region.RegionE.China;
            }
            else if (data[pos] == 0x08)
            {
                region = Region.RegionE.Europe3;
            }
            else if (data[pos] == 0x0A)
            {
                region = Region.RegionE.China2;
            }
            else if (data[pos] == 0x5a)
            {
                region = Region.RegionE.NA;
            }
            else if (data[pos] == 0x3)
            {
                region = Region.RegionE.Korea;
            }
            else if (data[pos] == 0x05)
            {
                region = Region.RegionE.Unknown;
            }
            else if (data[pos] == 04)
            {
                region = Region.RegionE.IN;
            }
            return region;
        // A first byte of 5 is followed by the Param_Protocol code and its value bytes, decoded as
        // the inverse of Set_ProtocolConfig: a Q flag of 0 gives -1, and the Target pairs (1,0),
        // (1,1), (0,0) and (0,1) give 0, 1, 2 and 3.
        case PROTOCOL:
            if (data[pos] == 0x5a)
                return 0x5a;
            else if (data[pos] == 0x5)
            {
                Param_Protocol type = Param_Protocol.valueOf(data[pos + 1]);
                switch (type)
                {
                case Gen2_Q:
                    if (data[pos + 2] == 0)
                        return -1;
                    else
                        return (data[pos + 3] & 0xff);
                case Gen2_M:
                    return (data[pos + 2] & 0xff);
                case Gen2_Session:
                    return (int) data[pos + 2];
                case Gen2_Target:
                    if (data[pos + 2] == 0)
                    {
                        if (data[pos + 3] == 0)
                            return 2;
                        else
                            return 3;
                    }
                    else
                    {
                        if (data[pos + 3] == 0)
                            return 0;
                        else
                            return 1;
                    }
                default:
                    break;
                }
                return null;
            }

            else
                return null;
        // 0x5a gives 90, 1 gives one four-byte value from data[15] to data[18] as sent by
        // Set_Frenqency_time, and anything else is read as a list of four-byte values from
        // data[14] to the end.
        case FRENQENCY:
            if ((data[pos] & 0xff) == 0x5a)
                return 0x5a;
            else if (data[pos] == 0x1)
            {
                return (data[pos + 1] & 0xff) << 24 | (data[pos + 2] & 0xff) << 16 | (data[pos + 3] & 0xff) << 8
                        | (data[pos + 4] & 0xff);
            }
            else
            {
                List<Integer> li = new ArrayList<Integer>();
                for (int i = pos; i < data.length; i += 4)
                {
                    li.add((data[i + 0] & 0xff) << 24 | (data[i + 1] & 0xff) << 16 | (data[i + 2] & 0xff) << 8
                            | (data[i + 3] & 0xff));
                }
                int[] vals = new int[li.size()];
                for (int i = 0; i < li.size(); i++)
                {
                    vals[i] = li.get(i).intValue();
                }
                return vals;
            }
        // The power tables are told apart by the byte count from data[14] on: 24 to 59 give a
        // 17-entry table, 60 to 99 a 36-entry table, 116 or more a 68-entry table, and any other
        // count a single entry.
        case ANTNPOWER:
            if (data[pos] == 0x5a)
            {
                return new short[] { 0x5a, 0, 0, 0 };
            }
            else
            {
                // Small table: one count byte, then seven-byte entries of port, read power, write
                // power and time, stored as the count followed by four shorts per entry, room for
                // four entries. The high byte of each value is used signed here, unlike in the
                // single-entry branch.
                if ((data.length - pos) >= 24 && (data.length - pos) < 60)
                {
                    short[] vals = new short[17];
                    int valIdx = 0;
                    vals[valIdx++] = data[pos++]; // ant number
                    do
                    {
                        vals[valIdx++] = data[pos++];
                        vals[valIdx++] = (short) ((data[pos++] << 8) | (data[pos++] & 0xff));
                        // power
                        vals[valIdx++] = (short) ((data[pos++] << 8) | (data[pos++] & 0xff));
                        // power
                        vals[valIdx++] = (short) ((data[pos++] << 8) | (data[pos++] & 0xff));
                        // time

                        // exchange the power and time values of the second and third entries
                        if (valIdx == 13)
                        {
                            // Set_Ant_Power_Time sends four-entry tables with ports in the order
                            // 1, 3, 2, 4; this swap exchanges the second and third value triples
                            // while their port bytes at indexes 5 and 9 stay in place.
                            short temp = vals[6];
                            vals[6] = vals[10];
                            vals[10] = temp;
                            temp = vals[7];
                            vals[7] = vals[11];
                            vals[11] = temp;
                            temp = vals[8];
                            vals[8] = vals[12];
                            vals[12] = temp;
                        }
                    } while (pos < data.length);
                    return vals;
                }

                else if ((data.length - pos) >= 60 && (data.length - pos) < 100)
                {
                    // Four leading bytes are stored as they are, then up to eight seven-byte
                    // entries of four shorts each: 4 + 8 × 4 = 36.
                    short[] vals = new short[36];

                    int valIdx = 0;
                    vals[valIdx++] = data[pos++]; // ant number
                    vals[valIdx++] = data[pos++]; // ant number
                    vals[valIdx++] = data[pos++]; // ant number
                    vals[valIdx++] = data[pos++]; // ant number
                    do
                    {
                        vals[valIdx++] = data[pos++];
                        vals[valIdx++] = (short) ((data[pos++] << 8) | (data[pos++] & 0xff));
                        // readpower
                        vals[valIdx++] = (short) ((data[pos++] << 8) | (data[pos++] & 0xff));
                        // writepower
                        vals[valIdx++] = (short) ((data[pos++] << 8) | (data[pos++] & 0xff));
                        // settling time
                    } while (pos < data.length);
                    return vals;
                }
                else if ((data.length - pos) >= 116)
                {
                    // Same layout with room for sixteen entries: 4 + 16 × 4 = 68.
                    short[] vals = new short[68];
                    int valIdx = 0;
                    vals[valIdx++] = data[pos++]; // ant number
                    vals[valIdx++] = data[pos++]; // ant number
                    vals[valIdx++] = data[pos++]; // ant number
                    vals[valIdx++] = data[pos++]; // ant number
                    do
                    {
                        vals[valIdx++] = data[pos++];
                        vals[valIdx++] = (short) ((data[pos++] << 8) | (data[pos++] & 0xff));
                        // readpower
                        vals[valIdx++] = (short) ((data[pos++] << 8) | (data[pos++] & 0xff));
                        // writepower
                        vals[valIdx++] = (short) ((data[pos++] << 8) | (data[pos++] & 0xff));
                        // settling time
                    } while (pos < data.length);
                    return vals;
                }
                else
                {
                    // One entry after three skipped bytes; here the 16-bit values are read
                    // unsigned, so 0x0B 0xB8 gives 3000.
                    short[] vals = new short[4];
                    pos += 3;// ant number,current,.ant number
                    vals[0] = data[pos++]; // ant number
                    vals[1] = (short) (((0xff & data[pos++]) << 8) | (0xff & data[pos++]));
                    // readpower
                    vals[2] = (short) (((0xff & data[pos++]) << 8) | (0xff & data[pos++]));
                    // writepower
                    vals[3] = (short) (((0xff & data[pos++]) << 8) | (0xff & data[pos++]));
                    // settling time
                    return vals;
                }
            }
        default:
            break;
        }
        return null;

    }

    // 设置自动加载APP
    public boolean Set_AutoApp(boolean val) throws CommunicationException, ReaderException
    {
        // Sub-command frame with code RUNTOAPP (0x0004) and data of the set byte and the value
        // bytes from Functional.Int_To_bytes, inside an outer frame with command 0xAA (Cmd_A).
        // Returns whether the reply status is 0.
        List<Byte> lb = new ArrayList<Byte>();
        lb.add(Subcmd_set);
        byte[] vali;
        if (val)
        {
            vali = Functional.Int_To_bytes(0xA5A55A5A);
        }
        else
            vali = Functional.Int_To_bytes(0);
        for (int i = 0; i < vali.length; i++)
        {
            lb.add(vali[i]);
        }
        Byte[] subdata = Build_ToSubOp_Cmds(SubCmdCodeE.RUNTOAPP.value(), lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);
        if (rdcr.Status() == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    // 获取是否自动加载应用状态
    public boolean Get_AutoApp() throws CommunicationException, ReaderException, OpFailedException
    {
        // Sends the get byte under RUNTOAPP; the Boolean cast needs GetValue to find RUNTOAPP at
        // data[12].
        List<Byte> lb = new ArrayList<Byte>();
        lb.add(Subcmd_get);
        Byte[] subdata = Build_ToSubOp_Cmds(SubCmdCodeE.RUNTOAPP.value(), lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);
        if (rdcr.Status() == 0)
        {
            return (Boolean) GetValue(rdcr.Data());
        }
        else {
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }
    }

    // 设置波特率
    public boolean Set_Baudrate(int val) throws CommunicationException, ReaderException
    {
        // Sends the set byte and the rate's bytes from Functional.Int_To_bytes under the BAUDRATE
        // code; true when the reply status is 0.
        List<Byte> lb = new ArrayList<Byte>();
        lb.add(Subcmd_set);
        byte[] vali = Functional.Int_To_bytes(val);
        for (int i = 0; i < vali.length; i++)
        {
            lb.add(vali[i]);
        }
        Byte[] subdata = Build_ToSubOp_Cmds(SubCmdCodeE.BAUDRATE.value(), lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);
        if (rdcr.Status() == 0)
            return true;
        else
            return false;
    }

    // 获取波特率
    public int Get_Baudrate() throws CommunicationException, ReaderException, OpFailedException
    {
        // Reads the rate back; the Integer cast needs GetValue to have decoded a BAUDRATE reply.
        List<Byte> lb = new ArrayList<Byte>();
        lb.add(Subcmd_get);
        Byte[] subdata = Build_ToSubOp_Cmds(SubCmdCodeE.BAUDRATE.value(), lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);
        if (rdcr.Status() == 0)
        {
            return (Integer) GetValue(rdcr.Data());
        }
        else {
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }
    }

    // 设置天线功率和时间
    public void Set_Ant_Power_Time(short[] rpower, short[] wpower, short[] time, boolean isdef)
            throws CommunicationException, ReaderException, OpFailedException
    {
        // Data under Cmd_B (0xAA40): 0x91, the set byte, then either 0x5a to restore defaults or a
        // length byte, 0x91, 0x04 and one entry per port of port number, read power, write power
        // and time. wpower and time must have at least rpower.length entries.
        List<Byte> lb = new ArrayList<Byte>();
        lb.add((byte) SubCmdCodeE.ANTNPOWER.value());
        lb.add(Subcmd_set);
        if (isdef)
        {
            lb.add((byte) 0x5a);
        }
        else
        {
            lb.add((byte) 0x00);
            lb.add((byte) 0x91);
            lb.add((byte) 0x04);
            byte[] rpow;
            byte[] wpow;
            byte[] tim;
            for (int i = 0; i < rpower.length; i++)
            {
                // In four-entry arrays the second and third entries are sent with port numbers 3
                // and 2; every other entry i goes out as port i + 1.
                if (i == 1 && rpower.length == 4)
                {
                    lb.add((byte) (i + 2));
                }
                else if (i == 2 && rpower.length == 4)
                {
                    lb.add((byte) (i));
                }
                else
                {
                    lb.add((byte) (i + 1));
                }
                rpow = Functional.short_To_bytes(rpower[i]);
                for (int k = 0; k < rpow.length; k++)
                {
                    lb.add(rpow[k]);
                }
                wpow = Functional.short_To_bytes(wpower[i]);
                for (int k = 0; k < wpow.length; k++)
                {
                    lb.add(wpow[k]);
                }
                tim = Functional.short_To_bytes(time[i]);
                for (int k = 0; k < tim.length; k++)
                {
                    lb.add(tim[k]);
                }

            }
            // The placeholder at index 2 becomes the number of bytes after the first four; with
            // two bytes per value from Functional.short_To_bytes, four entries give 1 + 4 × 7 = 29
            // of 33 bytes in all.
            lb.set(2, (byte) (lb.size() - 4));
        }

        Byte[] subdata = Build_ToSubOp_Cmds(Cmd_B, lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);
        if (rdcr.Status() != 0)
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
    }

    // 获取天线功率和时间
    public short[] Get_Ant_Power_Time() throws OpFailedException, CommunicationException, ReaderException
    {
        // Sends 0x91 and the get byte under Cmd_B; the cast needs the reply to decode as
        // ANTNPOWER.
        List<Byte> lb = new ArrayList<Byte>();
        lb.add((byte) SubCmdCodeE.ANTNPOWER.value());
        lb.add(Subcmd_get);

        Byte[] subdata = Build_ToSubOp_Cmds(Cmd_B, lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);
        if (rdcr.Status() == 0)
        {
            return (short[]) GetValue(rdcr.Data());
        }
        else
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
    }

    // 设置天线端口
    public void Set_Ant_Port(int[] ant, boolean isdef, HardWareDetector.Module_Type module)
            throws CommunicationException, ReaderException, OpFailedException
    {
        // Same framing as Set_Ant_Power_Time with option 0x02 and every port written twice. On
        // MODOULE_SLR1100 ports 2 and 3 are exchanged, so {1, 2} goes out as 01 01 03 03 and the
        // length byte becomes 5.
        List<Byte> lb = new ArrayList<Byte>();
        lb.add((byte) SubCmdCodeE.ANTNPOWER.value());
        lb.add(Subcmd_set);
        if (isdef)
        {
            lb.add((byte) 0x5a);
        }
        else
        {
            lb.add((byte) 0x00);
            lb.add((byte) 0x91);
            lb.add((byte) 0x02);
            for (int i = 0; i < ant.length; i++)
            {
                if (ant[i] == 2 && module == HardWareDetector.Module_Type.MODOULE_SLR1100)
                {
                    lb.add((byte) (3));
                    lb.add((byte) (3));
                }
                else if (ant[i] == 3 && module == HardWareDetector.Module_Type.MODOULE_SLR1100)
                {
                    lb.add((byte) (2));
                    lb.add((byte) (2));
                }
                else
                {
                    lb.add((byte) (ant[i]));
                    lb.add((byte) (ant[i]));
                }
            }
            lb.set(2, (byte) (lb.size() - 4));
        }
        Byte[] subdata = Build_ToSubOp_Cmds(Cmd_B, lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);
        if (rdcr.Status() != 0)
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);

    }

    // 获取区域
    public Object Get_Region() throws CommunicationException, ReaderException, OpFailedException
    {
        // Returns the Region.RegionE that GetValue decodes from the reply.
        List<Byte> lb = new ArrayList<Byte>();
        lb.add((byte) SubCmdCodeE.REGION.value());
        lb.add(Subcmd_get);
        Byte[] subdata = Build_ToSubOp_Cmds(Cmd_B, lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);
        if (rdcr.Status() == 0)
        {
            return GetValue(rdcr.Data());
        }
        else
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
    }

    // 设置区域
    public void Set_Region(Region.RegionE reg, boolean isdef) throws CommunicationException, ReaderException,
            OpFailedException
    {
        // Maps the region to its code through SerialReader.regionToCodeMap; OPEN, Unknown and any
        // other unlisted region go out as the NA code, and isdef sends 0x5a instead.
        List<Byte> lb = new ArrayList<Byte>();
        lb.add((byte) SubCmdCodeE.REGION.value());
        lb.add(Subcmd_set);
        if (isdef)
        {
            lb.add((byte) 0x5a);
        }
        else
        {
            if (reg == Region.RegionE.NA)
            {
                lb.add((byte) SerialReader.regionToCodeMap.get(Reader.Region.NA).intValue());
            }
            else if (reg == Region.RegionE.China)
            {
                lb.add((byte) SerialReader.regionToCodeMap.get(Reader.Region.PRC).intValue());
            }
            else if (reg == Region.RegionE.Europe3)
            {
                lb.add((byte) SerialReader.regionToCodeMap.get(Reader.Region.EU3).intValue());
            }

            else if (reg == Region.RegionE.China2)
            {
                lb.add((byte) SerialReader.regionToCodeMap.get(Reader.Region.PRC2).intValue());
            }

            else if (reg == Region.RegionE.Korea)
            {
                lb.add((byte) SerialReader.regionToCodeMap.get(Reader.Region.KR).intValue());
            }

            else if (reg == Region.RegionE.IN)
            {
                lb.add((byte) SerialReader.regionToCodeMap.get(Reader.Region.IN).intValue());
            }
            else
                lb.add((byte) SerialReader.regionToCodeMap.get(Reader.Region.NA).intValue());
        }
        Byte[] subdata = Build_ToSubOp_Cmds(Cmd_B, lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);
        if (rdcr.Status() != 0)
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
    }

    // 设置频率
    public void Set_Frenqency(int[] val, boolean isdef) throws CommunicationException, ReaderException,
            OpFailedException
    {
        // Data: 0x95, the set byte, then 0x5a, or a byte count of four per value, 0x95 and the
        // bytes Functional.Int_To_bytes gives for each value; two values give count 8 and twelve
        // bytes in all.
        List<Byte> lb = new ArrayList<Byte>();
        lb.add((byte) SubCmdCodeE.FRENQENCY.value());
        lb.add(Subcmd_set);
        if (isdef)
        {
            lb.add((byte) 0x5a);
        }
        else
        {
            lb.add((byte) (val.length * 4));
            lb.add((byte) 0x95);
            byte[] vali;
            for (int i = 0; i < val.length; i++)
            {
                vali = Functional.Int_To_bytes(val[i]);
                for (int k = 0; k < vali.length; k++)
                {
                    lb.add(vali[k]);
                }
            }
        }
        Byte[] subdata = Build_ToSubOp_Cmds(Cmd_B, lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);
        if (rdcr.Status() != 0)
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
    }

    // 获取频率
    public int[] Get_Frenqency() throws CommunicationException, ReaderException, OpFailedException
    {
        List<Byte> lb = new ArrayList<Byte>();
        lb.add((byte) SubCmdCodeE.FRENQENCY.value());
        lb.add(Subcmd_get);
        Byte[] subdata = Build_ToSubOp_Cmds(Cmd_B, lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);
        if (rdcr.Status() == 0)
        {
            Object value = GetValue(rdcr.Data());
            // GetValue returns an Integer both for the 0x5a reply and for a single-value reply
            // (status 0x1); the first becomes an empty array, the second a one-element array.
            if (value instanceof Integer)
            {
                return rdcr.Data()[14] == 0x1 ? new int[] { (Integer) value } : new int[0];
            }
            else
                return (int[]) value;
        }
        else
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
    }


	/**
	 * Sets the single value under FRENQENCY option 1; isdef sends 90, which is 0x5a, and otherwise
	 * 5 counts the option byte plus four value bytes.
	 */
	public void Set_Frenqency_time(int val, boolean isdef) throws CommunicationException, ReaderException,
    OpFailedException {

List<Byte> lb = new ArrayList<Byte>();
lb.add((byte) SubCmdCodeE.FRENQENCY.value());

lb.add(Subcmd_set);

if (isdef) {
lb.add((byte) 90);
} else {
lb.add((byte) 5);
lb.add((byte) 0x95);
lb.add((byte) 0x01);

byte[] vali = Functional.Int_To_bytes(val);
for (int k = 0; k < vali.length; k++) {
lb.add(vali[k]);
}
}

Byte[] subdata = Build_ToSubOp_Cmds(Cmd_B, lb.toArray(new Byte[lb.size()]));

byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
SLBDataCmdReturn rdcr = OptoBth(sendata);

if (rdcr.Status() != 0) {
throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
}

}
/**
 * Reads the option-1 value; a default reply, which GetValue turns into 90, is returned as -1.
 */
public int Get_Frenqency_time() throws CommunicationException, ReaderException,
        OpFailedException {
    List<Byte> lb = new ArrayList<Byte>();
    lb.add((byte) SubCmdCodeE.FRENQENCY.value());

    lb.add(Subcmd_get);// get
    lb.add((byte) 0x01);

    Byte[] subdata = Build_ToSubOp_Cmds(Cmd_B, lb.toArray(new Byte[lb.size()]));

    byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
    SLBDataCmdReturn rdcr = OptoBth(sendata);

    if (rdcr.Status() != 0) {
        throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
    }

    // The unboxing cast needs GetValue to return an Integer, as it does for the 0x5a and option-1
    // replies.
    int vl = (int) GetValue(rdcr.Data());
    if (vl == 90)
        return -1;
    return vl;
}
/**
 * Sends 0x9A, set and 90 to restore the default, or 0x9A, set, 1, the item code and the value;
 * only the low eight bits of val go out.
 */
public void Set_ReaderConfig(Param_ReaderConf rcf, int val, boolean isdef) throws CommunicationException,
ReaderException, OpFailedException {

List<Byte> lb = new ArrayList<Byte>();
lb.add((byte) SubCmdCodeE.READERCONFIG.value());
lb.add(Subcmd_set); // 写

if (isdef) {
lb.add((byte) 90);
} else {
lb.add((byte) 1); // OPtionbyte
lb.add((byte) rcf.value()); // 配置项
lb.add((byte) val); // 数据
}
Byte[] subdata = Build_ToSubOp_Cmds(Cmd_B, lb.toArray(new Byte[lb.size()]));

byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
SLBDataCmdReturn rdcr = OptoBth(sendata);

if (rdcr.Status() != 0) {
throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
}

}

/**
 * Reads one reader-config item; a default reply and a stored value of 90 both come back as 90, and
 * the if returns the same value either way.
 */
public int Get_ReaderConfig(Param_ReaderConf rcf) throws CommunicationException, ReaderException,
OpFailedException {
List<Byte> lb = new ArrayList<Byte>();
lb.add((byte) SubCmdCodeE.READERCONFIG.value());

lb.add(Subcmd_get);// get
lb.add((byte) 1); // OPtionbyte
lb.add((byte) rcf.value()); // 参数

Byte[] subdata = Build_ToSubOp_Cmds(Cmd_B, lb.toArray(new Byte[lb.size()]));

byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
SLBDataCmdReturn rdcr = OptoBth(sendata);

if (rdcr.Status() != 0) {
throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
}

int vl = (int) GetValue(rdcr.Data());

if (vl == 90)
return 90;
return vl;

}
/**
 * Value bytes per parameter: Gen2_Q sends 0 for -1, otherwise 1 and the value; Session and M send
 * the value; Target sends 1 and the value for 0 or 1, 0 0 for 2 and 0 1 for 3. GetValue decodes
 * these same pairs back.
 */
public void Set_ProtocolConfig(Param_Protocol rcf, int val, boolean isdef) throws CommunicationException,
ReaderException, OpFailedException {
List<Byte> lb = new ArrayList<Byte>();
lb.add((byte) SubCmdCodeE.PROTOCOL.value());
lb.add(Subcmd_set);

if (isdef) {
lb.add((byte) 90);
} else {
lb.add((byte) 5); // 公用参数
lb.add((byte) rcf.value());

switch (rcf) {
case Gen2_Q:
if (val == -1) {
lb.add((byte) 0);
} else {
lb.add((byte) 1);
lb.add((byte) val);
}
break;
case Gen2_Session:
case Gen2_M:
lb.add((byte) val);
break;
case Gen2_Target:
if (val == 0 || val == 1) {
lb.add((byte) 1);
lb.add((byte) val);
} else {
lb.add((byte) 0);
if (val == 2) {
lb.add((byte) 0);
} else {
lb.add((byte) 1);
}
}
break;
}
}

Byte[] subdata = Build_ToSubOp_Cmds(Cmd_B, lb.toArray(new Byte[lb.size()]));

byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
SLBDataCmdReturn rdcr = OptoBth(sendata);

if (rdcr.Status() != 0) {
throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
}
}
/**
 * Sends 0x9B, get, 5 and the parameter code; the int comes from GetValue, so a Q reply flagged 0
 * gives -1.
 */
public Object Get_ProtocolConfig(Param_Protocol rcf) throws CommunicationException, ReaderException,
OpFailedException {
List<Byte> lb = new ArrayList<Byte>();
lb.add((byte) SubCmdCodeE.PROTOCOL.value());

lb.add(Subcmd_get);// get //公用参数
lb.add((byte) 0x05);
lb.add((byte) rcf.value());

Byte[] subdata = Build_ToSubOp_Cmds(Cmd_B, lb.toArray(new Byte[lb.size()]));

byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
SLBDataCmdReturn rdcr = OptoBth(sendata);

if (rdcr.Status() != 0) {
throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
}

int vl = (int) GetValue(rdcr.Data()); // 默认是90

if (vl == 90)
return 90;
return vl;
}
/**
 * Sends the RESET sub-command with the set byte and no value; a non-zero status raises
 * OpFailedException.
 */
public void Set_default() throws CommunicationException, ReaderException,
OpFailedException {
List<Byte> lb = new ArrayList<Byte>();
lb.add((byte) SubCmdCodeE.RESET.value());
lb.add(Subcmd_set);
Byte[] subdata = Build_ToSubOp_Cmds(Cmd_B, lb.toArray(new Byte[lb.size()]));

byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
SLBDataCmdReturn rdcr = OptoBth(sendata);

if (rdcr.Status() != 0) {
throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
}

}




 /**
  * This sends the same frame as Set_default, with the READYUPDATE sub-command.
  */
 public void ReadyToUpdate() throws CommunicationException, ReaderException,
 OpFailedException {
List<Byte> lb = new ArrayList<Byte>();
lb.add((byte) SubCmdCodeE.READYUPDATE.value());
lb.add(Subcmd_set);
Byte[] subdata = Build_ToSubOp_Cmds(Cmd_B, lb.toArray(new Byte[lb.size()]));

byte[] sendata = Build_ToOp_Cmds(Cmd_A, subdata);
SLBDataCmdReturn rdcr = OptoBth(sendata);

if (rdcr.Status() != 0) {
   throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
}

}
/**
 * Sends a tag LED command built by R2000_calibration from SLBLEDSendData and waits for the reply
 * with a wait derived from timeout, then copies the parsed reply into tagled and returns 0. Any
 * failure of the exchange is rethrown as ReaderException carrying the original message.
 */
public int ReadTagLED__(TagFilter target, short timeout, short metaflag, int pwd, HardWareDetector.Module_Type module, R2000_calibration.TagLED_DATA tagled) throws ReaderException {
boolean timeCoded = (((metaflag & 0x8000) != 0));
int status = 0;
R2000_calibration r2000cmd = new R2000_calibration();

SLBLEDSendData r2tt = new SLBLEDSendData(timeout, target, pwd, metaflag, false);

SLBDataCmdReturn revdbyte = new SLBDataCmdReturn();

byte[] sendbyte;
sendbyte = r2000cmd.GetSendCmd(R2000_calibration.R2000cmd.Tagled, r2tt.ToByteData());
try {
// Example of the time-coded wait: timeout 0x0203 gives 2 × 100 + 3 × 100 + 1000 = 1500 ms; without
// bit 15 of metaflag the wait is timeout + 1000 ms.
if (timeCoded)
// 高字节和低字节各乘以100，再加1000作为等待时间
revdbyte = (OptoBth(sendbyte, (((0xff00 & timeout) >> (8)) * (100)) + ((0x00ff & timeout) * (100)) + (1000)));
else
revdbyte = (OptoBth(sendbyte, timeout + 1000));
} catch (Exception ex) {
	throw new ReaderException(ex.getMessage());
}
if (status == 0) {
R2000_calibration.TagLED_DATA tagled2 = (new R2000_calibration()).new TagLED_DATA(revdbyte.data, revdbyte.data.length, module);
R2000_calibration.Copyto(tagled2, tagled);
return 0;
}
else
return status;
}
/**
 * Item codes that Set_ReaderConfig and Get_ReaderConfig send as the byte after the option byte 1.
 */
public enum Param_ReaderConf {

Antenna_Identifier(0),
Transmit_Mode(1),
Maximum_EPC_Length(2),
GPIO_Antenna_Switch(3),
Check_Antenna_Connection(4),
Record_highest_RSSI(6),
TagData_Identifier(8);


int p_v;

private Param_ReaderConf(int v) {
p_v = v;
}

public int value() {
return p_v;
}

}

/**
 * Request data for the tag LED command: timeout, option flags, optional metadata flags and an
 * optional select mask.
 */
public class SLBLEDSendData {
int timeout;
Gen2.Select target;
int accessPassword;
boolean iscltime;
short metaflag;
boolean m_IsMultiSelectors;

/**
 * target must be null or a Gen2.Select, otherwise the cast fails; bit 15 of metaflag is kept apart
 * as iscltime and cleared from the stored flags.
 */
public SLBLEDSendData(int timeout, TagFilter target, int accessPassword, short metaflag, boolean ismulselect) {
this.timeout = timeout;
this.target = (Gen2.Select) target;
this.accessPassword = accessPassword;
// 最高位标记时间编码的超时
iscltime = ((metaflag & 0x8000) != 0);
this.metaflag = (short) (metaflag & 0x7FFF);
m_IsMultiSelectors = ismulselect;
}

/**
 * Layout: the timeout bytes, the option byte, the metadata-flag bytes when flags are non-zero,
 * then for a target the bit pointer, the bit length (one byte, or two above 255) and the mask.
 * Option bits: 0x10 flags present, 0x80 time-coded, 0x02, 0x03 or 0x04 for TID, USER or EPC, 0x08
 * invert, 0x20 two-byte length, 0x07 for multiple selectors. An EPC select of 16 bits gives option
 * 0x04 and length byte 0x10.
 */
public byte[] ToByteData() throws ReaderException {
byte option = 0;
if (metaflag != 0)
option = 0x10;
if (iscltime)
option |= 0x80;

byte[] Mask = null;
if (target != null) {
// Any bank other than TID, USER or EPC is rejected.
switch (target.bank) {
case TID:
option |= 0x02;
break;
case USER:
option |= 0x03;
break;
case EPC:
option |= 0x04;
break;
default:
throw new ReaderException("FAULT_MSG_INVALID_PARAMETER_VALUE");
}
if (target.invert)
option |= 0x08;
if (target.bitLength > 255)
option |= 0x20;

List<Byte> listm = new ArrayList<Byte>();
byte[] bdata = Functional.Int_To_bytes(target.bitPointer);
for (int i = 0; i < bdata.length; i++) {
listm.add(bdata[i]);
}
// 超过255位时长度用两个字节
if (target.bitLength > 255) {
listm.add((byte) ((target.bitLength & 0xFF00) >> 8));
listm.add((byte) (target.bitLength & 0xFF));
} else {
listm.add((byte) target.bitLength);
}
if (target.bitLength > 0) {
for (int i = 0; i < target.mask.length; i++) {
listm.add(target.mask[i]);
}
}
Mask = Ltobytes(listm);
}

List<Byte> list = new ArrayList<Byte>();
// OR-ing with 0xFF sets the low byte of the stored timeout field itself, not just of the bytes
// sent.
if (m_IsMultiSelectors)
timeout = 0xFF | timeout;
byte[] bdata = Functional.short_To_bytes((short) timeout);
for (int i = 0; i < bdata.length; i++) {
list.add(bdata[i]);
}
if (m_IsMultiSelectors)
option |= 0x07;
list.add(option);
if (metaflag != 0) {
bdata = Functional.short_To_bytes(metaflag);
for (int i = 0; i < bdata.length; i++) {
list.add(bdata[i]);
}
}
if (target != null) {
for (int i = 0; i < Mask.length; i++) {
list.add(Mask[i]);
}
}
return Ltobytes(list);
}
}

/**
 * Reply parser without length checks; unlike SLBDataCmdReturn, its status is 0 before GetData
 * runs.
 */
public class DataCmdReturn {
private int headercode;
private int status;
private int datalength;
private int command;
private byte[] cmdcrc;
private byte[] data;

public int HeaderCode() {
return headercode;
}

public int Status() {
return status;
}

public int DataLength() {
return datalength;
}

public byte[] Data() {
return data;
}
/**
 * Start byte at 0, length at 1, command at 2, two status bytes at 3 and 4, then the data; the last
 * two bytes of the passed array are kept as the CRC.
 */
public void GetData(byte[] cmddata) {
cmdcrc = new byte[2];
headercode = (cmddata[0]);
datalength = (cmddata[1] & 0xFF);
command = cmddata[2];
status = (((cmddata[3] & 0xff) << 8) | (cmddata[4] & 0xff));
data = new byte[datalength];
System.arraycopy(cmddata, 5, data, 0, datalength);
cmdcrc[0] = cmddata[cmddata.length - 2];
cmdcrc[1] = cmddata[cmddata.length - 1];
}
}


/**
 * Payload of one WRITEFLASH command: flag, four-byte address, a one-byte word count and the data
 * bytes; a 128-byte chunk gives word count 32 and a 134-byte payload.
 */
private class SLBthWriteFlashSendData {
int writeaddress;
byte writeflag;
int writelength;
byte[] data;
public SLBthWriteFlashSendData(int wflag, int address, byte[] flashdata) {
writeaddress = address;
writeflag = (byte) wflag;
// Counted in four-byte words; 128 bytes give 32.
writelength = flashdata.length / 4;
data = flashdata;
}

public Byte[] To_CmdData() {
List<Byte> arrbytedata = new ArrayList<Byte>();
arrbytedata.add(writeflag);
byte[] adds = IntToByteArray(writeaddress);
for (int i = 0; i < 4; i++) {
arrbytedata.add(adds[i]);
}
arrbytedata.add((byte) writelength);
for (int i = 0; i < data.length; i++) {
arrbytedata.add(data[i]);
}
Byte[] by2 = new Byte[arrbytedata.size()];
arrbytedata.toArray(by2);
return by2;
}
}
/**
 * Payload of CHECKFIRMWARE: four-byte address, four-byte word count and four checksum bytes, each
 * the low eight bits of the sum of every fourth image byte.
 */
private class SLBCheckFlashSendData {
int plength;
int paddress;
int data1;
int data2;
int data3;
int data4;
byte[] crc;
public SLBCheckFlashSendData(int address, byte[] data) throws Exception {
if (((data.length / 4) < 0) && ((data.length / 4) > 32))
throw new Exception("\ufffd\ufffd\ufffd\u0232\ufffd\ufffd\ufffd");
plength = data.length / 4;
paddress = address;

// Signed bytes are summed by position modulo 4: 01 02 03 04 05 06 07 08 give sums 6, 8, 10 and 12
// and a word count of 2.
for (int i = 0; i < data.length; i++) {
if (i % 4 == 0)
data1 += data[i];
else if (i % 4 == 1)
data2 += data[i];
else if (i % 4 == 2)
data3 += data[i];
else if (i % 4 == 3)
data4 += data[i];

}
crc = new byte[4];
crc[0] = (byte) (data1 & 0x0FF);
crc[1] = (byte) (data2 & 0x0FF);
crc[2] = (byte) (data3 & 0x0FF);
crc[3] = (byte) (data4 & 0x0FF);

}

public Byte[] To_CmdData() {
List<Byte> arrbytedata = new ArrayList<Byte>();
byte[] adds = IntToByteArray(paddress);
for (int i = 0; i < 4; i++) {
arrbytedata.add(adds[i]);
}
byte[] len = IntToByteArray(plength);
for (int i = 0; i < 4; i++) {
arrbytedata.add(len[i]);
}
for (int i = 0; i < 4; i++) {
arrbytedata.add(crc[i]);
}

Byte[] by2 = new Byte[arrbytedata.size()];
arrbytedata.toArray(by2);
return by2;
}
}

  /**
   * The Class RevdQuicklyInfo.
   */
public class RevdQuicklyInfo {
/**
 * isex and rex record a parse failure instead of throwing it; heartbeat, istaginfo, isstarted and
 * isstopped record which kinds of frame were seen, and stag holds the decoded tags.
 */
boolean isex;
boolean heartbeat;
boolean istaginfo;
SLBMetadataFlag slbmf;
SLBTaginfo[] stag;
short subcmd;
Exception rex;
boolean isstarted;
boolean isstopped;
public boolean IsStopped() {
return isstopped;
}
/**
 * Returns 0 both before any tag array exists and for an empty one.
 */
public int Count() {
if (stag == null || stag.length == 0)
return 0;
return stag.length;
}

public SLBTaginfo getTag(int index) {
if (stag == null)
return null;
if (index >= stag.length)
return null;
else
return stag[index];
}

/**
 * Parses one unwrapped reply: a reply starting 0x4D 0x6F 0x64 0x75 sets subcmd, one starting 0x58
 * 0x54 0x53 0x4A marks a heartbeat, and anything else is read as a single tag. Errors are stored
 * in isex and rex, not thrown.
 */
public RevdQuicklyInfo(byte[] data) throws Exception {
try {
int pos = 0;
isex = false;
heartbeat = false;
istaginfo = false;
if ((data[pos] == 0x4D) && (data[pos + 1] == 0x6F) && (data[pos + 2] == 0x64) && (data[pos + 3] == 0x75)) {

pos += 10; //跳过moduleseriesnumber
subcmd = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
pos += 2;
} else if ((data[pos] == 0x58) && (data[pos + 1] == 0x54) && (data[pos + 2] == 0x53) && (data[pos + 3] == 0x4A)) {

// 心跳包
heartbeat = true;

} else {
// 原始连续读
istaginfo = true;
byte[] metabyte = new byte[2];
System.arraycopy(data, pos, metabyte, 0, 2);
slbmf = new SLBMetadataFlag(metabyte);

stag = new SLBTaginfo[1];
if (stag.length > 0) {
int emdlen;
int postion = 2;
for (int i = 0; i < stag.length; i++) {
emdlen = 0;
if (slbmf.emd) {
byte[] emdlength = new byte[2];
// The two EMD length bytes are the last two of the fixed metadata, at metadatalength - 2 from its
// start; the length is in bits and emdlen / 8 more bytes follow. Example: flags 0x0082 give 3
// metadata bytes, a length of 0x0040 at offsets 1 and 2, and 8 more bytes for an 11-byte block.
System.arraycopy(data, (pos + postion + slbmf.metadatalength - 2), emdlength, 0, 2);
emdlen = ReverseToShort(emdlength);
}
byte[] metadata = new byte[slbmf.MetaDataLenth() + emdlen / 8];
System.arraycopy(data, pos + postion, metadata, 0, metadata.length);
postion += metadata.length;
// This length counts PC, EPC and CRC bytes together, which SLBTaginfo then splits.
int epclength = data[pos + postion];
byte[] datatemp = new byte[epclength];
postion++;
System.arraycopy(data, pos + postion, datatemp, 0, datatemp.length);
postion += datatemp.length;
stag[i] = new SLBTaginfo(datatemp, datatemp.length, metadata, slbmf);
}
}
}

}catch(Exception
ex)
{

isex = true;

rex = ex;

}
}
//raw data, data length
private void CrcCheck(SerialReader.Message qm, int start, int datalen) throws Exception

{
// start is the index of the length byte: the CRC covers length, opcode, two status bytes and
// datalen data bytes and is compared with the two bytes after them. The thrown message contains
// "failed crc check", the text the stream constructor's catch looks for to rewind readIndex.
int crc = calcCrc(qm.data, start, datalen + 4);
byte crcMsg = (byte) (qm.data[start + datalen + 4] & 0xFF);
byte crcMsg1 = (byte) (qm.data[start + datalen + 5] & 0xFF);
if ((crcMsg != (byte) ((crc >> 8) & 0xFF)) || (crcMsg1 != (byte) (crc & 0xFF))) {
LogD.LOGD("crc failed pos :" + start + " len:" + (datalen + 7) + " check data:" + bytes_Hexstr(qm.data, start - 1, datalen + 7));
String s = String.format("failed crc check.  Message crc 0x%X%X data crc 0x%X%X", qm.data[start + datalen + 4], qm.data[start + datalen + 5], ((crc >> 8) & 0xFF), (crc) & 0xFF);
throw new ReaderCommException(s);
}

}

    /**
     * Parses every complete frame in qm.data between readIndex and writeIndex: it resynchronises
     * on 0xFF, checks length, CRC and status, and sorts each frame into a sub-command reply, a
     * heartbeat or a tag. An incomplete trailing frame is moved to the start of the buffer to wait
     * for more bytes. Errors are recorded in isex and rex, and tags decoded before an error are
     * still published in stag.
     */
    public RevdQuicklyInfo(SerialReader.Message qm) throws ReaderException {
      List<SLBTaginfo> liststaginfo = new ArrayList<SLBTaginfo>();
      int rdx = qm.readIndex;

      LogD.LOGD("readindex:" + qm.readIndex + "  writeIndex:" + qm.writeIndex);
      isex = false;
      heartbeat = false;
      istaginfo = false;
      try {
        // check values as long as we dont get error and we have data
        while (rdx < qm.writeIndex) {
          // Check if this is the packet start
          String mesd = "st pos:" + rdx;
          boolean isfindstart = false;
          // Skips ahead to the next 0xFF; readIndex follows so the discarded bytes are not scanned
          // again.
          if (((byte) (qm.data[rdx] & 0xff)) != -1) {
            int tmp = rdx + 1;
            while (tmp < qm.writeIndex) {
              if (qm.data[tmp] == -1) {
                qm.readIndex = tmp;
                rdx = tmp;
                isfindstart = true;
                LogD.LOGD("FF is not first,pos is " + rdx + " but at:" + tmp);
                break;
              }
              tmp++;
            }
          } else {
            isfindstart = true;
          }
          if (isfindstart == false) {
            // When qm.ErrisAllowdata_v is true and qm.ErrisOverAllow() is false, a buffer with no
            // start byte is emptied and the call returns without an error.
            if (qm.ErrisAllowdata_v == true) {
              if (!qm.ErrisOverAllow()) {
                qm.writeIndex = 0;
                qm.readIndex = 0;
                LogD.LOGD("errdata pass no sof found");
                return;
              }
              LogD.LOGD("errdata too many 1++++++++++++");
            }
            // A buffer holding only zero bytes gets its own message, separate from "No FF Found".
            int byteSum = 0;
            for (int k = 0; k < qm.writeIndex; k++) {
              byteSum += qm.data[k] & 0xff;
            }
            String mesd1 = mesd + "=" + Functional.byte_HexString(qm.data[rdx]);
            LogD.LOGD(mesd1 + " sofFound not");
            // all received bytes are zero
            if (byteSum == 0) {
              String s = String.format("blue set happend error\ufffd\ufffdreboot");
              throw new ReaderCommException(s);
            }
            String s = String.format("No FF Found");
            throw new ReaderCommException(s);
          }
          int len = 0;
          boolean outside = false;
          if (rdx < qm.writeIndex) {
            rdx++;
          } else {
            outside = true;
          }
          int lenIndex = 0;
          if (rdx < qm.writeIndex) {
            lenIndex = rdx;
            len = qm.data[rdx++] & 0xFF;
          } else {
            outside = true;
          }
          // The packet total length is at least 7,
          // includes first Reserved Byte and "checksum".
          if ((len + 7) > (qm.writeIndex - rdx + 2) || outside) {
            // There's not enough data to include the checksum
            if ((System.currentTimeMillis() - qm.start) > qm.timeout) {
              LogD.LOGD("length not enough and time out");
              throw new ReaderException("length not enough and time out");
            }
            if (istaginfo) {
              stag = new SLBTaginfo[liststaginfo.size()];
              liststaginfo.toArray(stag);
              LogD.LOGD("get tag:" + stag.length);
            }
            // keep the incomplete packet at the start of the buffer
            if (rdx > 2) {
              // Example: writeIndex 20, 0xFF at 10 and len 12 leave 10 of 19 needed bytes, so
              // bytes 10 to 19 move to 0 to 9 and writeIndex becomes 10.
              System.arraycopy(qm.data, rdx - 2, qm.data, 0,
                  qm.writeIndex - rdx + 2);
              qm.readIndex = 0;
              qm.writeIndex = qm.writeIndex - rdx + 2;
              LogD.LOGD("move rest bytes first rdx:" + qm.readIndex + "  wdx:"
                  + qm.writeIndex + " " + bytes_Hexstr(qm.data, 0, qm.writeIndex));
            }
            return;
          }
          // Stash the op code of this packet for a while...
          int opcode = qm.data[rdx++] & 0xff;

          // When qm.ErrisAllowdata_v is true a bad CRC skips the frame instead of failing: if an
          // FF ?? AA pattern lies inside the frame the scan resumes there, otherwise it resumes
          // after the frame's CRC, len + 4 bytes past the status. Once qm.ErrisOverAllow() is true
          // the CRC error is rethrown.
          if (qm.ErrisAllowdata_v == true) {
            boolean Errisexsff_v = false;
            boolean Errisexsop_v = false;
            int nextff = 0;
            // look for the start of another packet (FF ?? AA) inside this one
            int tmp = lenIndex + 1;
            while (tmp < len + 7 + lenIndex) {
              if ((qm.data[tmp] & 0xff) == 255 && tmp + 2 < len + 7 + lenIndex
                  && (qm.data[tmp + 2] & 0xff) == 170) {
                Errisexsff_v = true;
                nextff = tmp;
                Errisexsop_v = true;
                break;
              }
              tmp++;
            }
            try {
              CrcCheck(qm, lenIndex, len);
            } catch (Exception crcex) {
              if (qm.ErrisOverAllow()) {
                LogD.LOGD("errdata too many 2++++++++++++++");
                throw crcex;
              }
              if (Errisexsff_v && Errisexsop_v) {
                LogD.LOGD("pass the errdata1:"
                    + bytes_Hexstr(qm.data, lenIndex - 1, nextff - lenIndex + 1) + " and go on");
                rdx = nextff;
                continue;
              }
              rdx = len + 4 + rdx;
              LogD.LOGD("pass the errdata2:"
                  + bytes_Hexstr(qm.data, lenIndex - 1, rdx - lenIndex + 1) + " and go on");
              continue;
            }
          }

          // For opcodes other than SLRMO_OP any non-zero status fails at once; for SLRMO_OP the
          // 0x7Fxx test comes first.
          int status = qm.getu16at(rdx);
          rdx += 2;
          if (opcode != SLBCmdCodeE.SLRMO_OP.value() && status != 0) {
            throw new ReaderCodeException(status);
          }
          if ((status & 0x7f00) == 0x7f00) {
            LogD.LOGD("7FXX 7FXX pos:" + (rdx - 2) + "=" + String.format("%x", status));
            String s = String.format("Reader assert 0x%x", status);
            throw new ReaderFatalException(s);
          }
          if (status != 0) {
            LogD.LOGD("!TM_SUCCESS pos:" + (rdx - 2) + "=" + String.format("%x", status));
            throw new ReaderCodeException(status);
          }
          // "Modu" reply carrying a sub command
          if (qm.data[rdx] == 'M' && qm.data[rdx + 1] == 'o'
              && qm.data[rdx + 2] == 'd' && qm.data[rdx + 3] == 'u') {
            // Skips the ten-byte prefix, reads the two-byte sub-command code and steps two more
            // bytes; bytes left in the frame are passed over by the 0xFF search at the top of the
            // loop.
            rdx += 10;
            subcmd = (short) ((qm.data[rdx] & 0xff) << 8 | (qm.data[rdx + 1] & 0xff));
            rdx = rdx + 2 + 2;
            if (!qm.ErrisAllowdata_v) {
              CrcCheck(qm, lenIndex, len);
            }
            if ((subcmd & 0xffff) == SLBSUBCmdCodeE.QuicklyRead.p_v) {
              isstarted = true;
            } else if ((subcmd & 0xffff) == SLBSUBCmdCodeE.QuicklyStop.p_v) {
              isstopped = true;
            }
            continue;
          }
          // "XTSJ" heartbeat
          if (qm.data[rdx] == 'X' && qm.data[rdx + 1] == 'T'
              && qm.data[rdx + 2] == 'S' && qm.data[rdx + 3] == 'J') {
            // Steps over eight bytes: the four marker bytes and four more.
            heartbeat = true;
            rdx += 4;
            rdx += 2;
            if ((qm.data[rdx - 2] & 0x70) != 0) {
              rdx += 0;
            }
            rdx += 2;
            if (!qm.ErrisAllowdata_v) {
              CrcCheck(qm, lenIndex, len);
            }
            continue;
          }
          // tag data: metadata flags, metadata, epc length and epc
          byte[] metabyte = new byte[2];
          // A tag frame holds two metadata-flag bytes, the metadata with any EMD bytes, an EPC
          // length byte, the EPC bytes and then the two CRC bytes.
          System.arraycopy(qm.data, rdx, metabyte, 0, 2);
          rdx += 2;
          this.slbmf = new SLBMetadataFlag(metabyte);
          int emdlen = 0;
          if (this.slbmf.emd) {
            byte[] emdlength = new byte[2];
            System.arraycopy(qm.data, this.slbmf.metadatalength + rdx - 2, emdlength, 0, 2);
            emdlen = ReverseToShort(emdlength);
          }
          byte[] metadata = new byte[this.slbmf.MetaDataLenth() + emdlen / 8];
          System.arraycopy(qm.data, rdx, metadata, 0, metadata.length);
          rdx = metadata.length + rdx;
          // A tag cut off by writeIndex ends the loop without being added.
          if (rdx >= qm.writeIndex) {
            break;
          }
          byte epclength = qm.data[rdx++];
          byte[] epc = new byte[epclength];
          System.arraycopy(qm.data, rdx, epc, 0, epc.length);
          SLBTaginfo stagtemp = new SLBTaginfo(epc, epc.length, metadata, this.slbmf);
          rdx = rdx + epc.length;
          if (rdx >= qm.writeIndex) {
            break;
          }
          // Skips the frame's two CRC bytes.
          rdx += 2;
          if (!qm.ErrisAllowdata_v) {
            CrcCheck(qm, lenIndex, len);
          }
          liststaginfo.add(stagtemp);
          istaginfo = true;
        }

        // When everything was consumed the buffer is marked empty; otherwise readIndex stays at
        // rdx and writeIndex is reduced by that amount.
        if (rdx >= qm.writeIndex) {
          qm.writeIndex = 0;
          qm.readIndex = 0;
        } else {
          qm.readIndex = rdx;
          qm.writeIndex -= qm.readIndex;
        }
        stag = new SLBTaginfo[liststaginfo.size()];
        liststaginfo.toArray(stag);
        LogD.LOGD("ok tag:" + stag.length);
      } catch (ReaderException ex) {
        LogD.LOGD("A1-- " + ex.getMessage());
        // if crc error, then recover the data position
        if (ex.getMessage().contains("failed crc check")) {
          // A CRC failure leaves readIndex at the position reached in the failing frame.
          qm.readIndex = rdx;
        }
        // A timed-out incomplete frame empties the buffer.
        if (ex.getMessage().contains("length not enough")) {
          qm.writeIndex = 0;
          qm.readIndex = 0;
        }
        if (istaginfo) {
          stag = new SLBTaginfo[liststaginfo.size()];
          liststaginfo.toArray(stag);
        }
        LogD.LOGD_long("revd data:" + bytes_Hexstr(qm.data, 0, qm.writeIndex));
        isex = true;
        rex = ex;
      } catch (Exception ex) {
        StackTraceElement[] ste = ex.getStackTrace();
        String str = " ";
        for (int k = 0; k < ste.length; k++) {
          str = str + ste[k].toString() + "\r\n";
        }
        LogD.LOGD("A2-- " + ex.getMessage() + str);
        LogD.LOGD_long("revd data:" + bytes_Hexstr(qm.data, 0, qm.writeIndex));
        isex = true;
        rex = ex;
      }
    }

        private Exception ReaderException(String string) {
            return null;
        }
}

  /**
   * The Enum SLBSUBCmdCodeE.
   */
  public static enum SLBSUBCmdCodeE {

    /**
     * Sub-command codes written as the two code bytes of a sub-command frame.
     */
    OEM_FORMAT(0xAA2A),

    /**
     * write to area.
     */
    OEM_WRITE(0xAA02),
    /**
     * read from area.
     */
    OEM_READ(0xAA03),

    /** Quickly Read Command. */
    QuicklyRead(0xAA48),

    QuicklyStop(0xAA49),

    KUNRUI_ChangeAreaPwd(0xAAE8),
    KUNRUI_ChangeAreaLock(0xAAE9),
    KUNRUI_ChangeAreaLockwithoutPwd(0xAAEA);

    /**
     * Instantiates a new SLBSUBCmdCodeE.
     * 
     * @param v
     *          the v
     */
    SLBSUBCmdCodeE(int v) {
      this.p_v = v;
    }

    /**
     * Value.
     * 
     * @return the int
     */
    public int value() {
      return this.p_v;

    }

    /**
     * Value of.
     * 
     * @param value
     *          the value
     * @return the sub command code, or null if unknown
     */
    public static SLBSUBCmdCodeE valueOf(int value) {
      // Only the three OEM codes are mapped; every other value, QuicklyRead and QuicklyStop
      // included, gives null.
      switch (value) {
      case 0xAA2A:
        return OEM_FORMAT;
      case 0xAA02:
        return OEM_WRITE;
      case 0xAA03:
        return OEM_READ;
      }
      return null;
    }

    /** The p_v. */
    int p_v;
  }
  
  /**
   * Outer command bytes: SLRMO_OP carries sub-command frames, and the others drive the firmware
   * loaders.
   */
  public static enum SLBCmdCodeE {
	    /***************SLRMO**************/
		SLRMO_OP(0xAA),
		
		/***************UPGRADE**************/
		BOOTLOADER(0x09),
		WRITEFLASH(0x01),
		READFLASH(0x02),
		CarrytoProgram(0x04),
		CHECKFIRMWARE(0x08),
		BOOLOADORAPP(0x0c);
		
		
	    /**
	     * Instantiates a new SLBCmdCodeE.
	     * 
	     * @param v
	     *          the v
	     */
	    SLBCmdCodeE(int v) {
	      this.p_v = v;
	    }

	    /**
	     * Value.
	     * 
	     * @return the int
	     */
	    public int value() {
	      return this.p_v;

	    }

	    /**
	     * Value of.
	     * 
	     * @param value
	     *          the value
	     * @return the command code, or null if unknown
	     */
	    public static SLBCmdCodeE valueOf(int value) {
	      
	      // Only 0xAA is mapped; other codes give null.
	      switch (value) {
	      case 0xAA:
	        return SLRMO_OP;
	      }
	      return null;
	    }

	    /** The p_v. */
	    int p_v;
	  }

    // SLB模块读取标签信息类
    public class SLBTagsInvenInfo {

        boolean sendlast;
        SLBMetadataFlag slbmf;
        int readoption;
        SLBTaginfo[] stag;
        int readaddress;
        int readlen;
        byte[] readpc;
        byte[] readepc;
        byte[] readdata;

        public int ReadOption() {
            return readoption;
        }

        public byte[] ReadPc() {
            return readpc;
        }

        public byte[] ReadEpc() {
            return readepc;
        }

        public byte[] ReadData() {
            return readdata;
        }

        public int Count() {
            return stag.length;
        }

        public SLBTaginfo getTag(int index) {
            if (index >= stag.length) {
                return null;
            } else {
                return stag[index];
            }
        }

        /**
         * Parses an inventory reply. With read option 0, the count at index 3 is followed by tags,
         * each with metadata plus EMD bytes, a two-byte EPC length in bits and the PC, EPC and CRC
         * bytes. With any other option, index 3 holds a four-byte address, then a word count, a
         * tag count and one tag whose PC, EPC and read data fill readpc, readepc and readdata;
         * stag is sized but not filled then.
         */
        public SLBTagsInvenInfo(byte[] data) throws Exception {
            try {
                byte[] metabyte = new byte[2];
                System.arraycopy(data, 0, metabyte, 0, 2);
                this.slbmf = new SLBMetadataFlag(metabyte);
                this.readoption = data[2];
                if (readoption == 0) {
                    this.stag = new SLBTaginfo[data[3]];
                    if (this.stag.length > 0) {
                        int postion = 4;
                        for (int i = 0; i < this.stag.length; i++) {
                            int emdlen = 0;
                            if (slbmf.emd) {
                                byte[] emdlength = new byte[2];
                                System.arraycopy(data, slbmf.metadatalength + postion - 2, emdlength, 0, 2);
                                emdlen = ReverseToShort(emdlength);
                            }
                            byte[] metadata = new byte[slbmf.MetaDataLenth() + emdlen / 8];
                            System.arraycopy(data, postion, metadata, 0, metadata.length);
                            postion += metadata.length;
                            byte epclength[] = new byte[2];
                            System.arraycopy(data, postion, epclength, 0, 2);
                            postion += 2;
                            // Bits to bytes: 128 bits give (128 - 32) / 8 + 4 = 16 bytes, split by
                            // SLBTaginfo into 2 PC, 12 EPC and 2 CRC bytes.
                            byte[] epc = new byte[(ReverseToShort(epclength) - 32) / 8 + 4];
                            System.arraycopy(data, postion, epc, 0, epc.length);
                            this.stag[i] = new SLBTaginfo(epc, epc.length, metadata, slbmf);
                            postion += epc.length;
                        }
                    }
                } else {
                    int datapos = 3;
                    this.readaddress = BytesToInt(data, datapos);
                    datapos += 4;
                    this.readlen = data[datapos++];
                    this.stag = new SLBTaginfo[data[datapos++]];
                    if (this.stag.length > 0) {
                        int postion = datapos;
                        byte[] metadata = new byte[slbmf.MetaDataLenth()];
                        System.arraycopy(data, postion, metadata, 0, metadata.length);
                        postion += metadata.length;
                        byte epclength = data[postion++];
                        this.readpc = new byte[2];
                        // The length byte includes the two PC bytes, which are split off into
                        // readpc.
                        this.readepc = new byte[epclength - 2];
                        System.arraycopy(data, postion, this.readpc, 0, 2);
                        postion += 2;
                        System.arraycopy(data, postion, this.readepc, 0, this.readepc.length);
                        postion += this.readepc.length;
                        // readlen counts 16-bit words, so 4 gives 8 bytes.
                        this.readdata = new byte[this.readlen * 2];
                        System.arraycopy(data, postion, this.readdata, 0, this.readlen * 2);

                    }
                }
            } catch (Exception ex) {
                throw ex;
            }
        }
    }

    // R902读取标签信息类
    public class R902TagsInvenInfo {

        R902MetadataFlag r902mf;
        boolean sendlast;
        R902Taginfo[] stag;

        public R902Taginfo getTag(int index) {
            if (index >= stag.length) {
                return null;
            } else {
                return stag[index];
            }
        }

        public int Count() {
            return stag.length;
        }

        public boolean SendLast() {
            return sendlast;
        }

        /**
         * Parses an inventory reply of this layout: metadata flags, a send-last byte where any
         * non-zero value is true, a tag count, and per tag fixed metadata, a two-byte EPC length
         * in bytes and the PC, EPC and CRC bytes.
         */
        public R902TagsInvenInfo(byte[] data) throws Exception {
            try {
                byte[] metabyte = new byte[2];
                System.arraycopy(data, 0, metabyte, 0, 2);
                this.r902mf = new R902MetadataFlag(metabyte);
                if (data[2] == (byte) 0x00) {
                    this.sendlast = false;
                } else {
                    this.sendlast = true;
                }
                this.stag = new R902Taginfo[data[3]];
                if (this.stag.length > 0) {
                    int postion = 4;
                    for (int i = 0; i < this.stag.length; i++) {
                        byte[] metadata = new byte[r902mf.MetaDataLenth()];
                        System.arraycopy(data, postion, metadata, 0, metadata.length);
                        postion += metadata.length;
                        byte epclength[] = new byte[2];
                        System.arraycopy(data, postion, epclength, 0, 2);
                        postion += 2;
                        byte[] epc = new byte[ReverseToShort(epclength)];
                        System.arraycopy(data, postion, epc, 0, epc.length);
                        this.stag[i] = new R902Taginfo(epc, epc.length, metadata, r902mf);
                        postion += epc.length;
                    }
                }
            } catch (Exception ex) {
                throw ex;
            }
        }

    }

    // r902Metadata结构类
    public class R902MetadataFlag {

        int metadataflag;
        int metadatalength;
        boolean tagreadcount;
        boolean rssi;
        boolean antenaid;
        boolean frequency;

        public int MetaDataLenth() {
            return metadatalength;
        }
        public boolean TagReadDataCount() {
            return tagreadcount;
        }
        public boolean Rssi() {
            return rssi;
        }
        public boolean AntennaID() {
            return antenaid;
        }
        public boolean Frequency() {
            return frequency;
        }

        /**
         * Walks bits 3 down to 0: frequency adds 4 bytes, antenna 1, RSSI 1 and read count 2, so
         * flags 0x000F give 8 bytes. R902Taginfo reads the fields in the opposite order, read
         * count first.
         */
        private void Sign_MetaH() {
            int hbit = 0x08;
            int bit = 0, sign = 0;
            this.metadatalength = 0;
            for (int i = 0; i < 4; i++) {
                bit = hbit >> i;
                sign = metadataflag & bit;
                switch (i) {
                    case 0:
                        if (sign > 0) {
                            this.frequency = true;
                            this.metadatalength += 4;
                        } else {
                            this.frequency = false;
                        }
                        break;
                    case 1:
                        if (sign > 0) {
                            this.antenaid = true;
                            this.metadatalength++;
                        } else {
                            this.antenaid = false;
                        }
                        break;
                    case 2:
                        if (sign > 0) {
                            this.rssi = true;
                            this.metadatalength++;
                        } else {
                            this.rssi = false;
                        }
                        break;
                    case 3:
                        if (sign > 0) {
                            this.tagreadcount = true;
                            this.metadatalength += 2;
                        } else {
                            this.tagreadcount = false;
                        }
                        break;
                }
            }
        }

        public R902MetadataFlag(int mflag) {
            this.metadataflag = mflag;
            Sign_MetaH();
        }

        public R902MetadataFlag(byte[] mflagbyte) throws Exception {
            this.metadataflag = ReverseToShort(mflagbyte);
            Sign_MetaH();
        }

        /**
         * High byte first, the inverse of the byte-array constructor.
         */
        public byte[] To_CmdData() {
            byte[] mflagcmdata = new byte[2];
            mflagcmdata[1] = (byte) (metadataflag & 0x00ff);
            mflagcmdata[0] = (byte) ((metadataflag & 0xff00) >> 8);
            return mflagcmdata;
        }

        public Byte[] To_CmdData_Byte() {
            byte[] tempb = To_CmdData();
            Byte[] backb = new Byte[tempb.length];
            for (int i = 0; i < tempb.length; i++) {
                backb[i] = tempb[i];
            }
            return backb;
        }
    }

    public class R902Taginfo {

        R902TagMeta r902tm;
        int tagidlength;
        byte[] pcbyte;
        byte[] tagidbyte;
        byte[] tagcrcbyte;
        int tagreadcount;
        int frequcency;

        public short CRC() {
            int crc = (tagcrcbyte[0] & 0x000000ff) << 8 | (tagcrcbyte[1] & 0x000000ff);
            return (short)crc;
        }
        public short PC() {
            int pc = (pcbyte[0] & 0x000000ff) << 8 | (pcbyte[1] & 0x000000ff);
            return (short)pc;
        }
        public int Frequency() {
            return frequcency;
        }
        public int AntennaId() {
            return r902tm.antennaid;
        }
        public int Rssi() {
            return r902tm.rssi;
        }
        public int EPCLength() {
            return tagidlength;
        }
        public byte[] EPC() {
            return tagidbyte;
        }
        public int TagReadCount() {
            return tagreadcount;
        }
        /**
         * epc holds 2 PC bytes, pepclength - 4 ID bytes and 2 CRC bytes; 16 bytes give a 12-byte
         * ID.
         */
        public R902Taginfo(byte[] epc, int pepclength) {
            this.r902tm = new R902TagMeta();
            this.tagidlength = pepclength - 4;
            this.pcbyte = new byte[2];
            System.arraycopy(epc, 0, this.pcbyte, 0, 2);
            this.tagidbyte = new byte[this.tagidlength];
            System.arraycopy(epc, 2, this.tagidbyte, 0, this.tagidlength);
            this.tagcrcbyte = new byte[2];
            System.arraycopy(epc, this.tagidlength + 2, this.tagcrcbyte, 0, 2);
        }

        /**
         * Metadata order is read count (2 bytes), RSSI, antenna ID, frequency (4 bytes), each
         * present only when its flag is set.
         */
        public R902Taginfo(byte[] epc, int pepclength, byte[] metadata, R902MetadataFlag metasign) throws Exception {
            this.r902tm = new R902TagMeta();
            this.tagidlength = pepclength - 4;
            this.pcbyte = new byte[2];
            System.arraycopy(epc, 0, this.pcbyte, 0, 2);
            this.tagidbyte = new byte[this.tagidlength];
            System.arraycopy(epc, 2, this.tagidbyte, 0, this.tagidlength);
            this.tagcrcbyte = new byte[2];
            System.arraycopy(epc, this.tagidlength + 2, this.tagcrcbyte, 0, 2);
            int posion = 0;
            if (metasign.TagReadDataCount()) {
                this.r902tm.tagreadcountbyte = new byte[2];
                System.arraycopy(metadata, posion, this.r902tm.tagreadcountbyte, 0, 2);
                this.tagreadcount = ReverseToShort(this.r902tm.tagreadcountbyte);
                posion += 2;
            }
            if (metasign.Rssi()) {
                this.r902tm.rssi = metadata[posion];
                posion++;
            }
            if (metasign.AntennaID()) {
                this.r902tm.antennaid = metadata[posion];
                posion++;
            }
            if (metasign.Frequency()) {
                this.r902tm.frequencybyte = new byte[4];
                System.arraycopy(metadata, posion, this.r902tm.frequencybyte, 0, 4);
                this.frequcency = ReverseToInt(this.r902tm.frequencybyte);
                posion += 4;
            }
        }
    }

    public class R902TagMeta {

        public byte[] frequencybyte;
        public byte[] tagreadcountbyte;
        public byte rssi;
        public byte antennaid;

        public R902TagMeta(byte[] fre, byte[] tag, byte rsi, byte ant) {
            this.frequencybyte = fre;
            this.tagreadcountbyte = tag;
            this.rssi = rsi;
            this.antennaid = ant;
        }

        public R902TagMeta() {
        }
    }

    // SLB结构类
    private class SLBMetadataFlag {

        int metadataflag;
        int metadatalength;
        boolean tagreadcount;
        boolean rssi;
        boolean antenaid;
        boolean frequency;
        boolean time;
        boolean rfu;
        boolean pro;
        boolean emd;

        public int MetaDataLenth() {
            return metadatalength;
        }

        public boolean TagReadDataCount() {
            return tagreadcount;
        }

        public boolean Rssi() {
            return rssi;
        }

        public boolean AntennaID() {
            return antenaid;
        }

        public boolean Frequency() {
            return frequency;
        }

        public boolean Time() {
            return time;
        }

        public boolean RFU() {
            return rfu;
        }

        public boolean PRO() {
            return pro;
        }

        public boolean EMD() {
            return emd;
        }

        /**
         * Bits 0 to 7 add read count 1, RSSI 1, antenna 1, frequency 3, time 4, RFU 2, PRO 1 and
         * EMD length 2 bytes, and only those eight bits count: flags 0x000E give 5 bytes and
         * 0x00FF give 15. The EMD field is last, so its two length bytes end the fixed metadata.
         */
        private void Sign_MetaH() {
            int hbit = 0x01;
            int bit = 0, sign = 0;
            this.metadatalength = 0;
            for (int i = 0; i < 8; i++) {
                bit = hbit << i;
                sign = metadataflag & bit;
                switch (i) {
                    case 0:
                        if (sign > 0) {
                            this.tagreadcount = true;
                            this.metadatalength++;

                        } else {
                            this.tagreadcount = false;
                        }
                        break;
                    case 1:
                        if (sign > 0) {
                            this.rssi = true;
                            this.metadatalength++;
                        } else {
                            this.rssi = false;
                        }
                        break;
                    case 2:
                        if (sign > 0) {
                            this.antenaid = true;
                            this.metadatalength++;
                        } else {
                            this.antenaid = false;
                        }
                        break;
                    case 3:
                        if (sign > 0) {
                            this.frequency = true;
                            this.metadatalength += 3;
                        } else {
                            this.frequency = false;
                        }
                        break;
                    case 4:
                        if (sign > 0) {
                            this.time = true;
                            this.metadatalength += 4;
                        } else {
                            this.time = false;
                        }
                        break;
                    case 5:
                        if (sign > 0) {
                            this.rfu = true;
                            this.metadatalength += 2;
                        } else {
                            this.rfu = false;
                        }
                        break;
                    case 6:
                        if (sign > 0) {
                            this.pro = true;
                            this.metadatalength++;
                        } else {
                            this.pro = false;
                        }
                        break;
                    case 7:
                        if (sign > 0) {
                            this.emd = true;
                            this.metadatalength += 2;
                        } else {
                            this.emd = false;
                        }
                        break;
                }
            }
        }

        public SLBMetadataFlag(int mflag) {
            this.metadataflag = mflag;
            Sign_MetaH();
        }

        public SLBMetadataFlag(byte[] mflagbyte) throws Exception {
            // ReverseToShort returns a signed value, so bit 15 makes it negative, but only bits 0
            // to 7 are tested.
            this.metadataflag = ReverseToShort(mflagbyte);
            Sign_MetaH();
        }

        public byte[] To_CmdData() {
            byte[] mflagcmdata = new byte[2];
            mflagcmdata[1] = (byte) (metadataflag & 0x00ff);
            mflagcmdata[0] = (byte) ((metadataflag & 0xff00) >> 8);
            return mflagcmdata;
        }

        public Byte[] To_CmdData_Byte() {
            byte[] tempb = To_CmdData();
            Byte[] backb = new Byte[tempb.length];
            for (int i = 0; i < tempb.length; i++) {
                backb[i] = tempb[i];
            }
            return backb;
        }
    }

    public class SLBTaginfo {

        SLBTagMeta slbtm;
        int tagidlength;
        byte[] pcbyte;
        byte[] tagidbyte;
        byte[] tagcrcbyte;


        /**
         * Empty array when no EMD bytes were stored, including an EMD length of 0.
         */
        public byte[] EMD() {
            if (slbtm.emdbyte != null) {
                return slbtm.emdbyte;
            } else {
                return new byte[0];
            }
        }
        public short CRC() {
            if (tagcrcbyte != null) {
                int crc = (tagcrcbyte[0] & 0x000000ff) << 8 | (tagcrcbyte[1] & 0x000000ff);
                return (short)crc;
            } else {
                return 0;
            }
        }
        public short PC() {
            if (pcbyte != null) {
                int pc = (pcbyte[0] & 0x000000ff) << 8 | (pcbyte[1] & 0x000000ff);
                return (short)pc;
            } else {
                return 0;
            }
        }
        public byte[] PCb() {
            return pcbyte;
        }
        public byte[] CRCb() {
            return tagcrcbyte;
        }
        /**
         * Three big-endian bytes; 0 when the flag was not set.
         */
        public int Frequency() throws Exception {
            if (slbtm.frequencybyte != null) {
                return ReverseToInt(slbtm.frequencybyte);
            } else {
                return 0;
            }
        }
        /**
         * Only the low four bits of the metadata byte were stored.
         */
        public int AntennaId() {
            return slbtm.antennaid;
        }
        public int Rssi() {
            return slbtm.rssi;
        }
        public int EPCLength() {
            return tagidlength;
        }
        public byte[] EPC() {
            return tagidbyte;
        }
        /**
         * The read count is one signed byte; 0 when the flag was not set.
         */
        public int TagReadCount() {
            if (slbtm.tagreadcountbyte != null) {
                return slbtm.tagreadcountbyte[0];
            } else {
                return 0;
            }
        }
        public int Timestamp() throws Exception {
            if (slbtm.timebyte != null) {
                return ReverseToInt(slbtm.timebyte);
            } else {
                return 0;
            }
        }
        /**
         * Same PC, EPC and CRC split as R902Taginfo, without metadata.
         */
        public SLBTaginfo(byte[] epc, int pepclength) {
            this.slbtm = new SLBTagMeta();
            this.tagidlength = pepclength - 4;
            this.pcbyte = new byte[2];
            System.arraycopy(epc, 0, this.pcbyte, 0, 2);
            this.tagidbyte = new byte[this.tagidlength];
            System.arraycopy(epc, 2, this.tagidbyte, 0, this.tagidlength);
            this.tagcrcbyte = new byte[2];
            System.arraycopy(epc, this.tagidlength + 2, this.tagcrcbyte, 0, 2);
        }

        public SLBTaginfo(byte[] epc, int pepclength, byte[] metadata, SLBMetadataFlag metasign) throws Exception {
            this.slbtm = new SLBTagMeta();
            this.tagidlength = pepclength - 4;
            this.pcbyte = new byte[2];
            System.arraycopy(epc, 0, this.pcbyte, 0, 2);
            this.tagidbyte = new byte[this.tagidlength];
            System.arraycopy(epc, 2, this.tagidbyte, 0, this.tagidlength);
            this.tagcrcbyte = new byte[2];
            System.arraycopy(epc, this.tagidlength + 2, this.tagcrcbyte, 0, 2);
            // Fields are read in flag-bit order, each present field advancing posion by its width.
            // Example for flags 0x0082: RSSI at 0, the EMD bit length at 1 and 2, and the EMD
            // bytes from 3.
            int posion = 0;
            if (metasign.TagReadDataCount()) {
                this.slbtm.tagreadcountbyte = new byte[1];
                System.arraycopy(metadata, posion, this.slbtm.tagreadcountbyte, 0, 1);
                posion++;
            }
            if (metasign.Rssi()) {
                this.slbtm.rssi = metadata[posion];
                posion++;
            }
            if (metasign.AntennaID()) {
                // Only the low four bits of the antenna byte are kept.
                this.slbtm.antennaid = (byte)(metadata[posion] & 0x0f);
                posion++;
            }
            if (metasign.Frequency()) {
                this.slbtm.frequencybyte = new byte[3];
                System.arraycopy(metadata, posion, this.slbtm.frequencybyte, 0, 3);
                posion += 3;
            }
            if (metasign.Time()) {
                this.slbtm.timebyte = new byte[4];
                System.arraycopy(metadata, posion, this.slbtm.timebyte, 0, 4);
                posion += 4;
            }
            if (metasign.RFU()) {
                this.slbtm.rfubyte = new byte[2];
                System.arraycopy(metadata, posion, this.slbtm.rfubyte, 0, 2);
                posion += 2;
            }
            if (metasign.PRO()) {
                this.slbtm.probyte = new byte[1];
                this.slbtm.probyte[0] = metadata[posion];
                posion++;
            }
            if (metasign.EMD()) {
                byte[] emlb = new byte[2];
                System.arraycopy(metadata, posion, emlb, 0, 2);
                // EMD length is given in bits
                int emdByteLen = ReverseToShort(emlb) / 8;
                posion += 2;
                if (emdByteLen > 0) {
                    this.slbtm.emdbyte = new byte[emdByteLen];
                    System.arraycopy(metadata, posion, this.slbtm.emdbyte, 0, emdByteLen);
                }
            }
        }
    }

    private class SLBTagMeta {

        /**
         * Raw metadata fields for SLBTaginfo; arrays stay null when their flag is not set, which
         * the accessors turn into 0 or an empty array.
         */
        public byte[] emdbyte;
        public byte[] probyte;
        public byte[] rfubyte;

        public byte[] timebyte;
        public byte[] frequencybyte;
        public byte[] tagreadcountbyte;
        public byte rssi;
        public byte antennaid;

        public SLBTagMeta(byte[] fre, byte[] tag, byte rsi, byte ant) {
            this.frequencybyte = fre;
            this.tagreadcountbyte = tag;
            this.rssi = rsi;
            this.antennaid = ant;
        }

        public SLBTagMeta() {
        }
    }
	
	/**
	 * Register addresses for ParamSet and ParamGet. Multi-register entries take consecutive
	 * addresses: SELECT_FILTER_DATA uses 0x0406 to 0x040D, just below RFU at 0x040E, and
	 * FREQUENCY's 50 slots run from 0x0413 to 0x0444, just below HIGH_RSSI at 0x0445.
	 */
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

	/**
	 * Unknown addresses give null; SLBDataCmdReturn.GetValue switches on the result, so an unknown
	 * address there throws NullPointerException.
	 */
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

	/**
	 * Reply status codes as 16-bit values.
	 */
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
		 * Filled on the first getEnumItem call that finds it empty; unknown codes give null.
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

	/**
	 * Holds one parsed reply; status is -1 until GetData or GetData_mt100 runs, so an unfilled
	 * object never reads as success.
	 */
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

		/**
		 * Decodes a register read reply by the address in data[12] and data[13]. It needs status 0
		 * and at least 18 data bytes, otherwise it returns null; an address ADDRESS.valueOf does
		 * not know gives null and the switch throws NullPointerException.
		 */
		public Object GetValue() throws Exception {
			if (status != 0)
				return null;
			if (data == null || data.length < 18)
				return null;
			int address=(data[12]<<8)|data[13];
			ADDRESS AR = ADDRESS.valueOf(address);
			switch(AR)
			{
			// Records are six bytes from data[12]: two address bytes, the 0xA5 marker and a 24-bit
			// value. Only marked records are returned, at most 50; 04 13 A5 0D F7 32 gives 915250.
			case FREQUENCY:
			{
				List<Integer> li = new ArrayList<Integer>();
				for(int i=1;i<=50 && (i-1) * 6 + 17 < data.length;i++){if((data[(i-1) * 6 + 14] & 0xff) == 0xA5){li.add((((data[(i-1) * 6 + 15] & 0xff) << 16) | (((data[(i-1) * 6 + 16] & 0xff) << 8)) | (data[(i-1) * 6 + 17] & 0xff)));}}
				Integer[] its = new Integer[li.size()];li.toArray(its);return its;
			}
			case SELECT_FILTER_DATA:
			{
				// Four value bytes per record at the same six-byte stride, joined as uppercase
				// hex; eight records give 64 hex digits.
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
				// 0 means -1, as GetParamlistWriteBytes writes -1; any other value returns its low
				// byte.
				int re = (((data[14] << 24) | (data[15] << 16)) | (data[16] << 8)) | data[17];
				if (re == 0)
				{re = -1;}else{re = 0xff & re;}return re;
			}
			case TARGET:
			{
				int valuei = (((data[14] << 24) | (data[15] << 16)) | (data[16] << 8)) | data[17];
				// Bit 16 set gives 0 or 1 from bit 0; bit 16 clear gives 2 or 3.
				if ((0x10000 & valuei) != 0)
				{if ((valuei & 0x01) != 0){valuei = 1;}else{valuei = 0;}}
				else{if ((valuei & 0x01) != 0){valuei = 3;}else{valuei = 2;}}return valuei;
			}
		 	case BLUE_NAME:
			{
			// The name length is the low half of the header value; the characters sit in four-byte
			// groups at indexes 20, 26, 32 and 38, each after its own two-byte address. A length
			// past 16 still reads only 16 characters.
			int len = ((data[16]&0xff) << 8) | (data[17]&0xff);List<Byte> lb = new ArrayList<Byte>();
               for(int i=0;i<len;i++)
               {int idx=-1;
               if(i>=0&&i<4){idx=i+16+4;}
               else if(i>=4&&i<8){idx=i+16+6;}
               else if(i>=8&&i<12){idx=i+16+8;}
               else if(i>=12&&i<16){idx=i+16+10;}
               if(idx>=0&&idx<data.length){lb.add(data[idx]);}}
               Byte[] by = new Byte[lb.size()];byte[] by2 = new byte[lb.size()];lb.toArray(by);
				for(int i=0;i<by2.length;i++){by2[i]=by[i];}return by2;
			}
			// Any other address: four big-endian bytes from data[14].
			default :{return (((data[14] << 24) |((data[15] & 0xff) << 16)) | ((data[16] & 0xff) << 8)) | (data[17] & 0xff);}
			}
		}

		/**
		 * Concatenates the current data and adda, in that order; null or empty arrays add nothing.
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
			// Rejects null, fewer than 7 bytes, or a length byte larger than the room between
			// header and CRC; the default 256-byte Message_bt buffer passes for every length up to
			// 249.
			if (cmddata == null || cmddata.length < 7
					|| (cmddata[1] & 0xff) > cmddata.length - 7) {
				throw new IllegalArgumentException("response length mismatch");
			}
			cmdcrc = new byte[2];
			headercode = cmddata[0];
			datalength = cmddata[1] & 0xff;
			command = cmddata[2];
			status = ((cmddata[3] & 0xff) << 8) | (cmddata[4] & 0xff);
			data = new byte[datalength];
			System.arraycopy(cmddata, 5, data, 0, datalength);
			cmdcrc[0] = cmddata[cmddata.length - 2];
			cmdcrc[1] = cmddata[cmddata.length - 1];
		}

		/**
		 * 解析命令返回：头码、长度、命令码、一字节状态码、数据、CRC
		 */
		public void GetData_mt100(byte[] cmddata) {
			// Variant with a single status byte, read signed; the data start at index 4 and at
			// least 6 bytes are needed.
			if (cmddata == null || cmddata.length < 6
					|| (cmddata[1] & 0xff) > cmddata.length - 6) {
				throw new IllegalArgumentException("response length mismatch");
			}
			cmdcrc = new byte[2];
			headercode = cmddata[0];
			datalength = cmddata[1] & 0xff;
			command = cmddata[2];
			status = cmddata[3];
			data = new byte[datalength];
			System.arraycopy(cmddata, 4, data, 0, datalength);
			cmdcrc[0] = cmddata[cmddata.length - 2];
			cmdcrc[1] = cmddata[cmddata.length - 1];
		}
	}
	
	/**
	 * Receive buffer with write and read positions; receiveMessage leaves readIndex at the first
	 * data byte and writeIndex just past the last.
	 */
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
			writeIndex = 2;
		}
		/**
		 * The setters write big-endian at writeIndex and advance it by the width written.
		 */
		void setu8(int val) 
		{
			data[writeIndex++] = (byte)((val>>0) & 0xff);
		}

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

		/**
		 * The get methods read big-endian at readIndex and advance it, while the at forms read at
		 * a fixed offset and move nothing; values are unsigned, so 0xFF 0xFF gives 65535 from
		 * getu16at.
		 */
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

	/**
	 * Tag record whose constructor allocates fixed buffers: MAXEMBDATALEN embedded-data bytes,
	 * MAXEPCBYTESCNT EPC bytes and two bytes each for Res, PC and CRC.
	 */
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
			EmbededData = new byte[MAXEMBDATALEN];
			Res = new byte[2];
			PC = new byte[2];
			CRC = new byte[2];
			EpcId = new byte[MAXEPCBYTESCNT];
		}
		
		/**
		 * super.clone copies field values only, so the clone shares its arrays with the original;
		 * the catch cannot be reached because the class implements Cloneable.
		 */
		@Override
		public Object clone()
		{
		    TAGINFO o = null;
		    try
		        {
		            o = (TAGINFO)super.clone();
		        }
		        catch(CloneNotSupportedException e)
		        {
		        }
		        return o;
		    }
}

}

